/*
 * One draft from the server, with the draft_token and workspace_name keys mapped to camelCase
 * properties. Every field is nullable.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpDraftDto(
    val id: Long? = null,
    @SerializedName("draft_token") val draftToken: String? = null,
    val country: String? = null,
    @SerializedName("workspace_name") val workspaceName: String? = null,
    val status: String? = null,
)
