package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * A null field goes out as JSON null (WaslGson serializes nulls) and leaves that value unchanged.
 */
data class UpdateProfileRequest(
    val name: String? = null,
    val phone: String? = null,
    @SerializedName("phone_dial_code") val phoneDialCode: String? = null,
)
