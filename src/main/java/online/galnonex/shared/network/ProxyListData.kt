/*
 * Wraps the proxy list, which stays null when the payload omits it.
 */
package online.galnonex.shared.network

data class ProxyListData(val proxies: List<ProxyDto>? = null)
