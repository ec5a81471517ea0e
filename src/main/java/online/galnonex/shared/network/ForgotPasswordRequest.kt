package online.galnonex.shared.network

/**
 * Request body with a single email field, empty by default.
 */
data class ForgotPasswordRequest(
    val email: String = ""
)
