/*
 * Models the dedicated IP eligibility response for Gson, with each field nullable and defaulting
 * to null, so missing JSON keys stay null.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpEligibilityData(
    val eligible: Boolean? = null,
    val enabled: Boolean? = null,
    @SerializedName("canPurchase")
    val canPurchase: Boolean? = null,
    @SerializedName("catalogOfferForCountry")
    val catalogOfferForCountry: DedicatedIpProductDto? = null,
    @SerializedName("inventoryMatch")
    val inventoryMatch: DedicatedIpInventoryMatchDto? = null,
    @SerializedName("reasonCode")
    val reasonCode: String? = null,
    @SerializedName("createState")
    val createState: String? = null,
    @SerializedName("rollout_stage")
    val rolloutStage: String? = null,
    @SerializedName("access_mode")
    val accessMode: String? = null,
    @SerializedName("quantity_options")
    val quantityOptions: List<Int>? = null,
    val ui: DedicatedIpEligibilityUiDto? = null,
) {
    /**
     * True if either flag is exactly true; null counts as false, so eligible=null with
     * enabled=true gives true.
     */
    val hasAccess: Boolean get() = eligible == true || enabled == true
}
