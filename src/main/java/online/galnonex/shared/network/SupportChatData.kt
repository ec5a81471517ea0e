package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/** Chat feed payload; [pollHintMs] echoes server polling interval (ms). */
data class SupportChatData(
    val conversation: SupportConversationDto? = null,
    val messages: List<SupportMessageDto>? = null,
    @SerializedName("poll_hint_ms")
    val pollHintMs: Int? = null,
)
