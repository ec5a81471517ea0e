/*
 * Tells the server what to do with the dedicated IP on workspace deletion, defaulting
 * dedicatedIpAction to keep, with reassignWorkspaceId for a reassignment target.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class WorkspaceDeleteRequest(
    @SerializedName("dedicated_ip_action") val dedicatedIpAction: String = "keep",
    @SerializedName("reassign_workspace_id") val reassignWorkspaceId: Long? = null
)
