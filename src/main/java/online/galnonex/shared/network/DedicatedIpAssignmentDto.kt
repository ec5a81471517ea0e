/*
 * Gson-mapped result of a dedicated IP assignment; every field is nullable and defaults to null
 * when its key is absent.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpAssignmentDto(
    @SerializedName("managed_ip_id") val managedIpId: Long? = null,
    @SerializedName("public_ip") val publicIp: String? = null,
    val country: String? = null,
    @SerializedName("proxy_id") val proxyId: Long? = null
)
