/*
 * Gson-mapped dedicated IP catalog payload: a product list, per-country entries with prices, and
 * display text. Every field defaults to null, so callers must handle missing lists and counts.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpCatalogData(
    val products: List<DedicatedIpProductDto>? = null,
    val countries: List<DedicatedIpCatalogCountryDto>? = null,
    @SerializedName("country_count") val countryCount: Int? = null,
    @SerializedName("product_type") val productType: String? = null,
    @SerializedName("product_type_label") val productTypeLabel: String? = null,
    @SerializedName("buyer_blurb") val buyerBlurb: String? = null,
    @SerializedName("quantity_options") val quantityOptions: List<Int>? = null
)
