/*
 * Describes one problem inside a validation result, with each text field nullable.
 */
package online.galnonex.shared.network

data class ValidateIssue(
    val severity: String? = null,
    val code: String? = null,
    val message: String? = null
)
