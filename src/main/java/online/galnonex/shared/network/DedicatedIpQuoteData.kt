/*
 * Wraps a single optional quote read from the JSON key quote.
 */
package online.galnonex.shared.network

data class DedicatedIpQuoteData(val quote: DedicatedIpQuoteDto? = null)
