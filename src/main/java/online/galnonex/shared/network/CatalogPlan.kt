/*
 * Holds one pricing plan read from JSON through Gson; every property is nullable with a null
 * default, so callers must handle missing values.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * SerializedName maps snake_case JSON keys such as price_monthly onto these camelCase properties,
 * while unannotated ones match by name.
 */
data class CatalogPlan(
    val id: Long? = null,
    val name: String? = null,
    val slug: String? = null,
    @SerializedName("price_monthly") val priceMonthly: Double? = null,
    @SerializedName("price_yearly") val priceYearly: Double? = null,
    @SerializedName("workspace_limit") val workspaceLimit: Int? = null,
    @SerializedName("workspace_display") val workspaceDisplay: String? = null,
    @SerializedName("price_display") val priceDisplay: String? = null,
    val highlight: Boolean? = null,
    @SerializedName("contact_sales") val contactSales: Boolean? = null,
    val currency: String? = null,
)
