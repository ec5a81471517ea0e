/*
 * Holds a validation outcome in which any field, including the issue list, may be null.
 */
package online.galnonex.shared.network

data class ValidateData(
    val score: Int? = null,
    val grade: String? = null,
    val pass: Boolean? = null,
    val issues: List<ValidateIssue>? = null,
    val recommendation: String? = null
)
