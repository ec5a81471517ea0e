/*
 * Holds the body of an account registration request; Gson writes the annotated fields under their
 * snake_case JSON names.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Account fields default to empty strings, while device and token fields default to null.
 */
data class RegisterRequest(
    val name: String = "",
    val email: String = "",
    val password: String = "",
    val phone: String = "",
    @SerializedName("dial_code") val dialCode: String? = null,
    @SerializedName("device_uuid") val deviceUuid: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("os_version") val osVersion: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("turnstile_token") val turnstileToken: String? = null
)
