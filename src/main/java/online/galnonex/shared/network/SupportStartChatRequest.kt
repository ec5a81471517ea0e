/*
 * Carries an opening message body plus a subject that defaults to "Live chat".
 */
package online.galnonex.shared.network

data class SupportStartChatRequest(
    val body: String = "",
    val subject: String = "Live chat"
)
