/*
 * Carries the release request body, which sends the workspace ID as workspace_id and defaults it
 * to 0.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpReleaseRequest(
    @SerializedName("workspace_id") val workspaceId: Long = 0L,
)
