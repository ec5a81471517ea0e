package online.galnonex.shared.network

/* ============================================================================================
 * Response envelope
 * ============================================================================================ */

data class ApiResponse<T>(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val data: T? = null,
)
