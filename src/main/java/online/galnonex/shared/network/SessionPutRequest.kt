/*
 * Upload body carrying a session payload and its checksum for one device and generation, with
 * snake_case JSON names.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class SessionPutRequest(
    @SerializedName("device_uuid") val deviceUuid: String = "",
    val generation: Long = 0,
    val payload: String = "",
    val checksum: String = "",
    @SerializedName("cookies_omitted") val cookiesOmitted: Boolean = false
)
