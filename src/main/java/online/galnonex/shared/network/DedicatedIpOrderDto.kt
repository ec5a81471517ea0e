/*
 * Describes one dedicated IP order: product, price, billing period, country and payment details,
 * read from snake_case JSON by Gson. Since every parameter has a default, Kotlin emits a
 * no-argument constructor, so keys missing from the JSON leave fields null.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpOrderDto(
    val id: Long? = null,
    val status: String? = null,
    @SerializedName("product_id") val productId: Long? = null,
    @SerializedName("product_name") val productName: String? = null,
    val sku: String? = null,
    @SerializedName("price_cents") val priceCents: Int? = null,
    val currency: String? = null,
    @SerializedName("billing_period") val billingPeriod: String? = null,
    val country: String? = null,
    @SerializedName("draft_id") val draftId: Long? = null,
    @SerializedName("payment_required") val paymentRequired: Boolean? = null,
    @SerializedName("payment_page_url") val paymentPageUrl: String? = null,
)
