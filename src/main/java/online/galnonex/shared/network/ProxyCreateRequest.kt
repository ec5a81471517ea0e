/*
 * Body for registering a proxy. Unset required fields default to empty strings and port 0, while
 * country and login may be null.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class ProxyCreateRequest(
    val label: String = "",
    val country: String? = null,
    @SerializedName("proxy_type") val proxyType: String = "",
    val host: String = "",
    val port: Int = 0,
    val username: String? = null,
    val password: String? = null,
)
