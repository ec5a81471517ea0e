/*
 * Holds a workspace list response read by Gson; every field is nullable and defaults to null, so
 * absent JSON keys read as null.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class WorkspaceListData(
    val workspaces: List<WorkspaceDto>? = null,
    @SerializedName("proxies_expiring_count") val proxiesExpiringCount: Int? = null,
    @SerializedName("proxies_expired_count") val proxiesExpiredCount: Int? = null,
    @SerializedName("proxy_renewal_message") val proxyRenewalMessage: String? = null,
)
