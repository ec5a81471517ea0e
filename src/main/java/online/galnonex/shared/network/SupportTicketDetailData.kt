/*
 * Groups a ticket, its messages and a rating map with values of any type, all nullable.
 */
package online.galnonex.shared.network

data class SupportTicketDetailData(
    val ticket: SupportTicketDto? = null,
    val messages: List<SupportMessageDto>? = null,
    val rating: Map<String, Any>? = null
)
