/*
 * Holds the display text and account-unavailable flag found under the eligibility response's ui
 * key; snake_case JSON keys map to camelCase fields, and absent keys leave fields null.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpEligibilityUiDto(
    val title: String? = null,
    val subtitle: String? = null,
    @SerializedName("primary_cta")
    val primaryCta: String? = null,
    @SerializedName("price_display")
    val priceDisplay: String? = null,
    @SerializedName("empty_inventory_title")
    val emptyInventoryTitle: String? = null,
    @SerializedName("account_unavailable")
    val accountUnavailable: Boolean? = null,
)
