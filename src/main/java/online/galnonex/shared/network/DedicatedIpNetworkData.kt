/*
 * Carries a workspace's managed-IP state, fail-closed flag and message, and an assignment; Gson
 * maps the snake_case JSON keys onto these fields.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpNetworkData(
    @SerializedName("workspace_id") val workspaceId: Long? = null,
    @SerializedName("has_managed_ip") val hasManagedIp: Boolean? = null,
    @SerializedName("fail_closed") val failClosed: Boolean? = null,
    @SerializedName("fail_closed_message") val failClosedMessage: String? = null,
    val assignment: DedicatedIpAssignmentDto? = null,
)
