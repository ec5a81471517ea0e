/*
 * Gson-mapped result of a provisioning call. Every field is nullable with a null default, so a key
 * missing from the JSON is left null.
 */
package online.galnonex.shared.network

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * fingerprintProfile stays a raw JsonObject, so none of its keys are checked here.
 */
data class ProvisionData(
    val platform: String? = null,
    val geo: Map<String, Any?>? = null,
    val warnings: List<String>? = null,
    @SerializedName("fingerprint_profile") val fingerprintProfile: JsonObject? = null,
    val workspace: WorkspaceDto? = null,
    @SerializedName("start_urls") val startUrls: List<String>? = null,
)
