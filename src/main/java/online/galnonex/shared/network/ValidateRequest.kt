/*
 * Carries the environment details sent for validation, and Gson maps several of its fields to
 * snake_case keys.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * When not set, a request reports no proxy and WebRTC disabled.
 */
data class ValidateRequest(
    @SerializedName("proxy_country") val proxyCountry: String? = null,
    val timezone: String? = null,
    val language: String? = null,
    @SerializedName("has_proxy") val hasProxy: Boolean = false,
    @SerializedName("webrtc_disabled") val webrtcDisabled: Boolean = true,
    val platform: String? = null
)
