package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/** Checkout request sent to the backend. */
data class CheckoutRequest(
    val provider: String? = null,
    @SerializedName("plan_slug") val planSlug: String? = null,
    @SerializedName("billing_period") val billingPeriod: String = "monthly",
    @SerializedName("payment_method_id") val paymentMethodId: Long? = null,
    @SerializedName("coupon_code") val couponCode: String? = null,
    @SerializedName("product_kind") val productKind: String? = null,
    @SerializedName("dedicated_ip_order_id") val dedicatedIpOrderId: Long? = null,
)
