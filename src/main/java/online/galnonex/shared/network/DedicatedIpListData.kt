/*
 * Pairs dedicated IP entries with a summary; either may be null.
 */
package online.galnonex.shared.network

data class DedicatedIpListData(
    val ips: List<DedicatedIpDto>? = null,
    val overview: DedicatedIpOverviewDto? = null,
)
