package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class WorkspaceDto(
    val id: Long = 0,
    val name: String = "",
    val country: String? = null,
    val language: String? = null,
    val timezone: String? = null,
    val currency: String? = null,
    @SerializedName("local_storage_path") val localStoragePath: String? = null,
    @SerializedName("proxy_id") val proxyId: Long? = null,
    @SerializedName("fingerprint_profile_id") val fingerprintProfileId: Long? = null,

    @SerializedName("seed") val seed: String? = null,
    @SerializedName("user_agent") val userAgent: String? = null,
    @SerializedName("fp_language") val fpLanguage: String? = null,
    @SerializedName("fp_timezone") val fpTimezone: String? = null,
    @SerializedName("webrtc_mode") val webrtcMode: String? = null,
    @SerializedName("canvas_noise") val canvasNoise: Double? = null,
    @SerializedName("webgl_noise") val webglNoise: Double? = null,
    @SerializedName("audio_noise") val audioNoise: Double? = null,
    @SerializedName("fp_screen_width") val fpScreenWidth: Int? = null,
    @SerializedName("fp_screen_height") val fpScreenHeight: Int? = null,
    @SerializedName("fp_device_pixel_ratio") val fpDevicePixelRatio: Double? = null,
    @SerializedName("fp_hardware_concurrency") val fpHardwareConcurrency: Int? = null,
    @SerializedName("fp_device_memory") val fpDeviceMemory: Int? = null,
    @SerializedName("platform") val platform: String? = null,
    @SerializedName("browser_mode") val browserMode: String? = null,
    @SerializedName("extra_json") val extraJson: Any? = null,

    @SerializedName("proxy_country") val proxyCountry: String? = null,
    @SerializedName("proxy_host") val proxyHost: String? = null,
    @SerializedName("proxy_port") val proxyPort: Int? = null,
    @SerializedName("proxy_type") val proxyType: String? = null,

    @SerializedName("fp_created_at") val fpCreatedAt: String? = null,
    @SerializedName("fp_updated_at") val fpUpdatedAt: String? = null,
    @SerializedName("fingerprint_name") val fingerprintName: String? = null,

    // ── Network and dedicated IP fields ──
    @SerializedName("network_badge") val networkBadge: String? = null,
    @SerializedName("has_dedicated_ip") val hasDedicatedIp: Boolean? = null,
    @SerializedName("dedicated_ip_id") val dedicatedIpId: Long? = null,
    @SerializedName("dedicated_public_ip") val dedicatedPublicIp: String? = null,
    @SerializedName("dedicated_ip_country") val dedicatedIpCountry: String? = null,
    @SerializedName("dedicated_ip_status") val dedicatedIpStatus: String? = null,

    // ── Proxy expiry fields ──
    @SerializedName("proxy_expires_at") val proxyExpiresAt: String? = null,
    @SerializedName("proxy_days_until_expiry") val proxyDaysUntilExpiry: Int? = null,
    @SerializedName("proxy_expiry_source") val proxyExpirySource: String? = null,
    @SerializedName("proxy_expiry_state") val proxyExpiryState: String? = null,
    @SerializedName("proxy_expiry_message") val proxyExpiryMessage: String? = null
)
