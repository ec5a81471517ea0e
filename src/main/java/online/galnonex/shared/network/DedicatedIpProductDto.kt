/*
 * Models one dedicated IP product read from JSON by Gson, mapping snake_case keys onto camelCase
 * properties.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Absent keys leave id at 0 and the rest null; the price comes both as integer cents and as
 * display text.
 */
data class DedicatedIpProductDto(
    val id: Long = 0,
    val sku: String? = null,
    val name: String? = null,
    val description: String? = null,
    val country: String? = null,
    @SerializedName("billing_period") val billingPeriod: String? = null,
    @SerializedName("price_cents") val priceCents: Int? = null,
    @SerializedName("price_display") val priceDisplay: String? = null,
    @SerializedName("product_type") val productType: String? = null,
    @SerializedName("product_type_label") val productTypeLabel: String? = null,
    @SerializedName("buyer_blurb") val buyerBlurb: String? = null,
)
