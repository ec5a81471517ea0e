/*
 * Reply to an OTP send request, filled by Gson from snake_case JSON keys.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * All fields default to null, so keys missing from the JSON read as null.
 */
data class SendOtpResponse(
    @SerializedName("otp_sent") val otpSent: Boolean? = null,
    @SerializedName("cooldown_seconds") val cooldownSeconds: Int? = null,
    @SerializedName("mail_status") val mailStatus: String? = null,
    @SerializedName("wa_status") val waStatus: String? = null,
    @SerializedName("user_message") val userMessage: String? = null,
    @SerializedName("debug_otp") val debugOtp: String? = null
)
