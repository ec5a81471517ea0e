/*
 * Body of a password reset request; Gson sends newPassword as new_password.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class ResetPasswordRequest(
    val email: String = "",
    val otp: String = "",
    @SerializedName("new_password") val newPassword: String = ""
)
