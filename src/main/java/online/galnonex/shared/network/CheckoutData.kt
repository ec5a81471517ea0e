package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/** Checkout data returned by the backend. */
data class CheckoutData(
    val provider: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    val checkout: Map<String, Any>? = null,
    val url: String? = null,
    @SerializedName("already_active") val alreadyActive: Boolean? = null,
    val mode: String? = null,
    @SerializedName("reference_code") val referenceCode: String? = null,
    @SerializedName("upgrade_benefit") val upgradeBenefit: Map<String, Any>? = null,
    @SerializedName("downgrade_warning") val downgradeWarning: Map<String, Any>? = null,
    val plan: Map<String, Any>? = null,
    @SerializedName("dedicated_ip_order_id") val dedicatedIpOrderId: Long? = null,
    @SerializedName("payment_page_url") val paymentPageUrl: String? = null,
    @SerializedName("awaiting_payment") val awaitingPayment: Boolean? = null,
    @SerializedName("payment_required") val paymentRequired: Boolean? = null,
    val message: String? = null,
    val resumed: Boolean? = null,
) {
    /**
     * Resolve a single redirect URL. Order matters: a non-blank top-level `url` wins,
     * then `checkout.url`, then `payment_page_url`. Returns null if none is present.
     */
    fun getRedirectUrl(): String? =
        url.takeIf { !it.isNullOrBlank() }
            ?: checkout?.get("url")?.toString()?.takeIf { it.isNotBlank() }
            ?: paymentPageUrl.takeIf { !it.isNullOrBlank() }
}
