/*
 * Holds one dedicated IP reservation as read from snake_case JSON keys. Every field is nullable
 * and defaults to null, and expiresAt stays an unparsed string.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpReservationDto(
    @SerializedName("reservation_id")
    val reservationId: Long? = null,
    @SerializedName("managed_ip_id")
    val managedIpId: Long? = null,
    @SerializedName("draft_id")
    val draftId: Long? = null,
    @SerializedName("expires_at")
    val expiresAt: String? = null
)
