package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * One country entry in the dedicated IP catalog.
 */
data class DedicatedIpCatalogCountryDto(
    val code: String? = null,
    val name: String? = null,
    @SerializedName("product_id") val productId: Long? = null,
    @SerializedName("price_cents") val priceCents: Int? = null,
    @SerializedName("price_display") val priceDisplay: String? = null,
    @SerializedName("product_type") val productType: String? = null,
    @SerializedName("product_type_label") val productTypeLabel: String? = null
)
