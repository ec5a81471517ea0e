/*
 * Models the server's reply to a dedicated IP purchase; two computed properties merge overlapping
 * fields into one order id and one payment decision.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpPurchaseData(
    val order: DedicatedIpOrderDto? = null,
    @SerializedName("order_id") val orderId: Long? = null,
    val status: String? = null,
    @SerializedName("payment_required") val paymentRequired: Boolean? = null,
    @SerializedName("awaiting_payment") val awaitingPayment: Boolean? = null,
    /** رابط صفحة الدفع. */
    @SerializedName("payment_page_url") val paymentPageUrl: String? = null,
    val resumed: Boolean? = null,
    /** رسالة من الخادم. */
    val message: String? = null,
    val ips: List<DedicatedIpDto>? = null,
) {
    /** معرّف الطلب من كائن الطلب إن وُجد، وإلا من الحقل order_id. */
    val resolvedOrderId: Long?
        get() = order?.id ?: orderId

    /**
     * True when either flag is true or either status, compared case-insensitively, is
     * pending_payment; a null status counts as false, so status "PENDING_PAYMENT" with null flags
     * gives true.
     */
    val needsPayment: Boolean
        get() = paymentRequired == true ||
            awaitingPayment == true ||
            status.equals("pending_payment", ignoreCase = true) ||
            order?.status.equals("pending_payment", ignoreCase = true)
}
