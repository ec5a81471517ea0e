package online.galnonex.shared.network

/** List root (inner [SupportTicketDto]s). */
data class SupportTicketsData(
    val tickets: List<SupportTicketDto>? = null,
)
