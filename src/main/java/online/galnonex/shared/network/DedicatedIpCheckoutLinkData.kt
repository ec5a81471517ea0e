/*
 * Holds a checkout response that Gson maps from snake_case JSON keys to camelCase properties.
 * Every field is nullable with a null default, so keys missing from the JSON stay null. Callers
 * read the fields directly or use the link helper below.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpCheckoutLinkData(
    @SerializedName("order_id") val orderId: Long? = null,
    val status: String? = null,
    @SerializedName("checkout_url") val checkoutUrl: String? = null,
    @SerializedName("handoff_url") val handoffUrl: String? = null,
    @SerializedName("payment_page_url") val paymentPageUrl: String? = null,
    @SerializedName("next_path") val nextPath: String? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null,
    @SerializedName("app_return_url") val appReturnUrl: String? = null,
    @SerializedName("payment_methods") val paymentMethods: List<PaymentMethodDto>? = null,
    @SerializedName("payment_channels") val paymentChannels: List<String>? = null,
    @SerializedName("reference_code") val referenceCode: String? = null,
    @SerializedName("already_active") val alreadyActive: Boolean? = null,
    @SerializedName("awaiting_payment") val awaitingPayment: Boolean? = null,
    val message: String? = null,
    val resumable: Boolean? = null,
) {
    /**
     * Returns the first non-blank link, checking checkoutUrl, then handoffUrl, then
     * paymentPageUrl. For example, if checkoutUrl is "  " and handoffUrl is set, the result is
     * handoffUrl. If all three are null or blank, the result is null.
     */
    fun getOpenUrl(): String? = checkoutUrl?.takeIf { it.isNotBlank() }
        ?: handoffUrl?.takeIf { it.isNotBlank() }
        ?: paymentPageUrl?.takeIf { it.isNotBlank() }
}
