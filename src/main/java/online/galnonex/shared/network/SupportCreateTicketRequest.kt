/*
 * Request body for creating a support ticket, serialized by Gson with snake_case keys for the
 * device metadata fields.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Unset fields default to the general category, normal priority and consent given.
 */
data class SupportCreateTicketRequest(
    val title: String = "",
    val description: String = "",
    val category: String = "general",
    val priority: String = "normal",
    @SerializedName("device_meta_consent")
    val deviceMetaConsent: Boolean = true,
    @SerializedName("device_meta")
    val deviceMeta: Map<String, String>? = null,
)
