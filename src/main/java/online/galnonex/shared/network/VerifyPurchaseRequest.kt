/*
 * Request body describing a store purchase, with snake_case JSON keys set through SerializedName.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class VerifyPurchaseRequest(
    val provider: String = "google_play",
    @SerializedName("purchase_token") val purchaseToken: String = "",
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("plan_slug") val planSlug: String? = null,
    @SerializedName("package_name") val packageName: String? = null,
)
