package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Billing limits.
 *
 * Fields use snake_case via @SerializedName.
 */
data class BillingLimits(
    @SerializedName("workspace_limit") val workspaceLimit: Int? = null,
    @SerializedName("storage_limit_mb") val storageLimitMb: Int? = null,
    @SerializedName("team_members") val teamMembers: Int? = null,
    @SerializedName("proxy_limit") val proxyLimit: Int? = null,
    @SerializedName("api_access") val apiAccess: Boolean? = null
)
