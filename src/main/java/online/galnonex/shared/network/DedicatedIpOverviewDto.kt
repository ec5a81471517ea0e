/*
 * Holds aggregate dedicated IP counts; any count may be null.
 */
package online.galnonex.shared.network

data class DedicatedIpOverviewDto(
    val total: Int? = null,
    val assigned: Int? = null,
    val available: Int? = null,
    val issues: Int? = null,
)
