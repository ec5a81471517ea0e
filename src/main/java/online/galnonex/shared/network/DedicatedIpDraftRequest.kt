/*
 * Carries the fields of a dedicated IP draft request, with SerializedName annotations giving Gson
 * the snake_case JSON keys such as network_choice and product_id.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Unless the caller overrides them, networkChoice is dedicated_ip and quantity is 1, while every
 * nullable field starts as null.
 */
data class DedicatedIpDraftRequest(
    val country: String = "",
    val name: String = "",
    val platform: String? = null,
    @SerializedName("network_choice") val networkChoice: String = "dedicated_ip",
    @SerializedName("product_id") val productId: Long? = null,
    @SerializedName("managed_ip_id") val managedIpId: Long? = null,
    val quantity: Int = 1,
    @SerializedName("start_url") val startUrl: String? = null,
    @SerializedName("platform_label") val platformLabel: String? = null,
)
