/*
 * Request body asking for a session lease for one device, with an option to take it over.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class SessionLeaseRequest(
    @SerializedName("device_uuid") val deviceUuid: String = "",
    @SerializedName("take_over") val takeOver: Boolean = false
)
