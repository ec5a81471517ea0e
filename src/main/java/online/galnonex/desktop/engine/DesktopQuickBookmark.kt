/*
 * Holds one quick bookmark as a slot number, a URL and a label.
 */
package online.galnonex.desktop.engine

data class DesktopQuickBookmark(
    val slot: Int,
    val url: String,
    val label: String,
)
