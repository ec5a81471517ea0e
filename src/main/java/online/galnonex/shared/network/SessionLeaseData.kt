/*
 * Lease response read by Gson; snake_case keys map through SerializedName, and each field stays
 * null when its key is absent.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class SessionLeaseData(
    val generation: Long? = null,
    @SerializedName("has_blob") val hasBlob: Boolean? = null,
    @SerializedName("took_over") val tookOver: Boolean? = null,
    val held: Boolean? = null,
    @SerializedName("held_by_hint") val heldByHint: String? = null
)
