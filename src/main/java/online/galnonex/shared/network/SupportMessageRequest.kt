/*
 * Carries a single message body, which defaults to an empty string.
 */
package online.galnonex.shared.network

data class SupportMessageRequest(
    val body: String = ""
)
