/*
 * Holds one payment method record parsed by Gson, mapping snake_case keys such as provider_name
 * onto camelCase properties.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must handle missing values.
 */
data class PaymentMethodDto(
    val id: Long? = null,
    val provider: String? = null,

    @SerializedName("provider_name")
    val providerName: String? = null,

    @SerializedName("display_name")
    val displayName: String? = null,

    @SerializedName("country_code")
    val countryCode: String? = null,

    @SerializedName("currency_code")
    val currencyCode: String? = null,

    val instructions: String? = null,
    val priority: Int? = null,
    val configured: Boolean? = null
)
