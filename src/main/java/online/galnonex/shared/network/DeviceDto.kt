/*
 * Holds one device record parsed by Gson, mapping snake_case JSON keys onto camelCase properties.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so absent keys leave null.
 */
data class DeviceDto(
    val id: Long? = null,

    @SerializedName("device_uuid")
    val deviceUuid: String? = null,

    @SerializedName("device_name")
    val deviceName: String? = null,

    val model: String? = null,
    val trusted: Int? = null,
    val status: String? = null,

    @SerializedName("last_seen_at")
    val lastSeenAt: String? = null
)
