/*
 * Body of whatsappLoginRequestOtp, carrying phone and an optional dial_code.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class WhatsAppLoginRequestOtpBody(
    val phone: String = "",
    @SerializedName("dial_code") val dialCode: String? = null,
)
