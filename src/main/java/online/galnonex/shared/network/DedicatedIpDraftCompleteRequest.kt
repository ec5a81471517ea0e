/*
 * Request body whose workspaceId Gson serializes under the snake_case key workspace_id.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpDraftCompleteRequest(
    @SerializedName("workspace_id") val workspaceId: Long? = null,
)
