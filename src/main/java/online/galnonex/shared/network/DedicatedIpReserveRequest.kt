/*
 * Carries the fields of a reserve request, with the IDs under snake_case keys. Auto defaults to
 * false, and everything else defaults to null.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpReserveRequest(
    @SerializedName("managed_ip_id")
    val managedIpId: Long? = null,
    val country: String? = null,
    val auto: Boolean = false,
    @SerializedName("draft_id")
    val draftId: Long? = null
)
