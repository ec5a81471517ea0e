/*
 * Restore-purchases request body; provider defaults to google_play and purchases to an empty list.
 */
package online.galnonex.shared.network

data class RestorePurchasesRequest(
    val provider: String = "google_play",
    val purchases: List<Map<String, String>> = emptyList()
)
