/*
 * Holds workspace proxy form state: connection fields, a protocol defaulting to http, a read-only
 * flag, and an optional notice and load error.
 */
package online.galnonex.desktop.data

data class WorkspaceProxyForm(
    val host: String = "",
    val port: String = "",
    val protocol: String = "http",
    val username: String = "",
    val password: String = "",
    val readOnly: Boolean = false,
    val notice: String? = null,
    val loadError: String? = null,
)
