/*
 * Request body carrying a single one-time code string, empty by default.
 */
package online.galnonex.shared.network

data class VerifyOtpRequest(
    val otp: String = "",
)
