/*
 * Request body that releases the session a device holds at a given generation.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class SessionReleaseRequest(
    @SerializedName("device_uuid") val deviceUuid: String = "",
    val generation: Long = 0
)
