/*
 * Proxy endpoint with optional credentials; hasHost needs a non-blank host and positive port.
 */
package online.galnonex.desktop.engine

data class ProxyBind(
    val type: String,
    val host: String,
    val port: Int,
    val username: String? = null,
    val password: String? = null,
    val label: String = "",
) {
    fun hasHost(): Boolean = host.isNotBlank() && port > 0
}
