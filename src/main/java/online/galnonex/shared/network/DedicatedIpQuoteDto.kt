/*
 * Describes one quote for a product and a quantity, with nullable fields that are mapped from
 * snake_case JSON keys.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpQuoteDto(
    @SerializedName("quote_id") val quoteId: String? = null,
    val product: DedicatedIpProductDto? = null,
    val quantity: Int? = null,
    @SerializedName("total_cents") val totalCents: Int? = null,
    @SerializedName("price_display") val priceDisplay: String? = null,
    @SerializedName("unit_price_display") val unitPriceDisplay: String? = null,
    @SerializedName("billing_period") val billingPeriod: String? = null,
    @SerializedName("renews_at") val renewsAt: String? = null,
)
