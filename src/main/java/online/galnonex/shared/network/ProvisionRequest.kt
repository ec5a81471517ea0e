/*
 * Request body for provisioning. Gson writes createWorkspace, startUrl and platformLabel under
 * snake_case keys, and createWorkspace stays true unless the caller sets it false.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class ProvisionRequest(
    val platform: String = "",
    val country: String = "",
    val name: String? = null,
    @SerializedName("create_workspace") val createWorkspace: Boolean = true,
    @SerializedName("start_url") val startUrl: String? = null,
    @SerializedName("platform_label") val platformLabel: String? = null,
)
