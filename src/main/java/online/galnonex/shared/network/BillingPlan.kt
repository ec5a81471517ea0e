package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

// ============================================================
// Billing Models
// ============================================================

/**
 * Billing plan.
 *
 * Multi-word fields map to snake_case names via @SerializedName.
 */
data class BillingPlan(
    val id: Long? = null,
    val name: String? = null,
    val slug: String? = null,
    @SerializedName("workspace_limit") val workspaceLimit: Int? = null,
    @SerializedName("storage_limit_mb") val storageLimitMb: Int? = null,
    @SerializedName("price_monthly") val priceMonthly: Double? = null
)
