/*
 * Holds one proxy entry as read by Gson; each field is optional, and the JSON key proxy_type fills
 * proxyType.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class ProxyDto(
    val id: Long = 0L,
    val label: String? = null,
    val country: String? = null,
    @SerializedName("proxy_type") val proxyType: String? = null,
    val host: String? = null,
    val port: Int? = null,
)
