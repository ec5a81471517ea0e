/*
 * Message record where Gson maps the JSON keys sender_type and created_at onto camelCase
 * properties.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class SupportMessageDto(
    val id: Long? = null,
    @SerializedName("sender_type")
    val senderType: String? = null,
    val body: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null
)
