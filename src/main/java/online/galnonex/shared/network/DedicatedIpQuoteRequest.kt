/*
 * Carries the quote request body, with productId defaulting to 0 and quantity to 1.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpQuoteRequest(
    @SerializedName("product_id") val productId: Long = 0L,
    val quantity: Int = 1,
    @SerializedName("draft_id") val draftId: Long? = null,
)
