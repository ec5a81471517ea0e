/*
 * Holds per-country inventory counts found under the response's inventoryMatch key; counts and the
 * IP id stay null when the JSON omits them, so null is distinct from zero.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpInventoryMatchDto(
    val state: String? = null,
    val country: String? = null,
    @SerializedName("owned_for_country")
    val ownedForCountry: Int? = null,
    @SerializedName("available_for_country")
    val availableForCountry: Int? = null,
    @SerializedName("assigned_for_country")
    val assignedForCountry: Int? = null,
    @SerializedName("available_ip_id")
    val availableIpId: Long? = null,
)
