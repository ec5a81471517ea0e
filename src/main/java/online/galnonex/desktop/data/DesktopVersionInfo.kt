/*
 * Fields parsed from the remote version file; each is nullable and defaults to null.
 */
package online.galnonex.desktop.data

data class DesktopVersionInfo(
    val product: String? = null,
    val platform: String? = null,
    val version: String? = null,
    val versionCode: Int? = null,
    val url: String? = null,
    val sha256: String? = null,
    val notes: String? = null,
    val channel: String? = null,
    val releasedAt: String? = null,
)
