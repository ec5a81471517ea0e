package online.galnonex.shared.network

/** Count of support messages not yet read. */
data class SupportUnreadData(
    val unread: Int? = null,
)
