/*
 * Gson request body pairing email and password with optional device and client details under
 * snake_case keys.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Under Gson defaults, null optional fields are left out of the JSON.
 */
data class LoginRequest(
    val email: String = "",
    val password: String = "",

    @SerializedName("device_uuid")
    val deviceUuid: String? = null,

    @SerializedName("device_name")
    val deviceName: String? = null,

    @SerializedName("os_version")
    val osVersion: String? = null,

    @SerializedName("app_version")
    val appVersion: String? = null,

    @SerializedName("remember_device")
    val rememberDevice: Boolean? = null,

    @SerializedName("turnstile_token")
    val turnstileToken: String? = null
)
