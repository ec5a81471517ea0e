/*
 * Wraps a list of orders; the list is null when absent.
 */
package online.galnonex.shared.network

data class DedicatedIpOrdersData(
    val orders: List<DedicatedIpOrderDto>? = null,
)
