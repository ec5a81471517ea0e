/*
 * Body of a dedicated IP purchase request, serialized by Gson under snake_case keys.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Defaults order one unit without auto-renew; devSkipPayment and draftId stay null unless set, and
 * Gson omits null fields by default.
 */
data class DedicatedIpPurchaseRequest(
    @SerializedName("product_id") val productId: Long = 0,
    val quantity: Int = 1,
    @SerializedName("expected_price_cents") val expectedPriceCents: Int = 0,
    @SerializedName("auto_renew") val autoRenew: Boolean = false,
    @SerializedName("idempotency_key") val idempotencyKey: String = "",
    @SerializedName("dev_skip_payment") val devSkipPayment: Boolean? = null,
    /** معرّف المسودة. */
    @SerializedName("draft_id") val draftId: Long? = null,
)
