/*
 * Holds a saved proxy's host, port and protocol as one value.
 */
package online.galnonex.desktop.ui

internal data class SavedWorkspaceProxy(
    val host: String,
    val port: Int,
    val protocol: String,
)
