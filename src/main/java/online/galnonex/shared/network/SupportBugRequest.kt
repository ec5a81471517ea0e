package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/** Request body when submitting a bug report; [deviceMeta] adds structured fields. */
data class SupportBugRequest(
    val title: String = "",
    val description: String = "",
    val priority: String = "high",
    @SerializedName("device_meta_consent")
    val deviceMetaConsent: Boolean = true,
    @SerializedName("device_meta")
    val deviceMeta: Map<String, String>? = null,
)
