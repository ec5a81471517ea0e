/*
 * Feature request fields; benefit is optional and priority defaults to "normal".
 */
package online.galnonex.shared.network

data class SupportFeatureRequest(
    val title: String = "",
    val description: String = "",
    val benefit: String? = null,
    val priority: String = "normal"
)
