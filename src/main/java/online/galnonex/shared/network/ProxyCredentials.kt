/*
 * Proxy details as read back, all nullable. The JSON key proxy_type maps to proxyType.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class ProxyCredentials(
    val id: Long? = null,
    @SerializedName("proxy_type") val proxyType: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val username: String? = null,
    val password: String? = null,
)
