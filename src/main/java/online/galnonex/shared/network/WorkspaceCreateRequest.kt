/*
 * Holds the name plus optional country, language, timezone, currency and proxy id for creating a
 * workspace; Gson writes proxyId as proxy_id.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class WorkspaceCreateRequest(
    val name: String = "",
    val country: String? = null,
    val language: String? = null,
    val timezone: String? = null,
    val currency: String? = null,
    @SerializedName("proxy_id") val proxyId: Long? = null
)
