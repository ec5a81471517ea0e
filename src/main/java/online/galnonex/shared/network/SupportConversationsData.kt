package online.galnonex.shared.network

/** List root (inner [SupportConversationDto]s). */
data class SupportConversationsData(
    val conversations: List<SupportConversationDto>? = null,
)
