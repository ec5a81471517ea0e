/*
 * Gson-mapped request body for assigning a dedicated IP to a workspace, using snake_case JSON
 * keys.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * workspaceId defaults to 0 when not set.
 */
data class DedicatedIpAssignRequest(
    @SerializedName("workspace_id") val workspaceId: Long = 0L,
    @SerializedName("managed_ip_id") val managedIpId: Long? = null,
    val auto: Boolean? = null,
    val country: String? = null,
    @SerializedName("draft_id") val draftId: Long? = null
)
