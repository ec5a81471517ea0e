package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/** One support ticket. */
data class SupportTicketDto(
    val id: Long? = null,
    val status: String? = null,
    val subject: String? = null,
    @SerializedName("last_message_at")
    val lastMessageAt: String? = null,
)
