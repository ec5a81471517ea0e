/*
 * Carries the phone number, one-time code and optional device details sent to verify a WhatsApp
 * login, with Gson writing each annotated field under its snake_case key.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Phone and otp default to empty strings rather than null, so a body built without them still
 * holds both fields with empty values.
 */
data class WhatsAppLoginVerifyOtpBody(
    val phone: String = "",
    @SerializedName("dial_code") val dialCode: String? = null,
    val otp: String = "",
    @SerializedName("device_uuid") val deviceUuid: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("os_version") val osVersion: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("remember_device") val rememberDevice: Boolean? = null
)
