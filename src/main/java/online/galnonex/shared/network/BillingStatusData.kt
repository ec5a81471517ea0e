/*
 * Holds a billing status response that Gson maps from JSON, with the nested plan, limits and usage
 * objects parsed into their own types. Every field is nullable and defaults to null, so a key
 * absent from the payload reads as null rather than failing.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Snake_case keys are bound through SerializedName; unannotated fields like plan, seats and
 * message match JSON keys spelled exactly as the property.
 */
data class BillingStatusData(
    @SerializedName("account_status") val accountStatus: String? = null,
    val plan: BillingPlan? = null,
    val limits: BillingLimits? = null,
    val usage: BillingUsage? = null,
    @SerializedName("subscription_active") val subscriptionActive: Boolean? = null,
    @SerializedName("subscription_expired") val subscriptionExpired: Boolean? = null,
    @SerializedName("days_until_renewal") val daysUntilRenewal: Int? = null,
    @SerializedName("renewal_date") val renewalDate: String? = null,
    val seats: Int? = null,
    @SerializedName("data_preserved_on_expiry") val dataPreservedOnExpiry: Boolean? = null,
    @SerializedName("expiry_date") val expiryDate: String? = null,
    @SerializedName("workspaces_used") val workspacesUsed: Int? = null,
    @SerializedName("workspaces_remaining") val workspacesRemaining: Int? = null,
    @SerializedName("payments_ready") val paymentsReady: Boolean? = null,
    @SerializedName("payment_methods_available") val paymentMethodsAvailable: Int? = null,
    val message: String? = null,
)
