/*
 * Maps the dedicated IP status response from snake_case JSON into nullable flags, counts, a nested
 * overview and quantity options. It then reduces several of those flags to one access decision.
 * Because any field may be missing, the derived check compares against true rather than reading
 * the booleans directly.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpStatusData(
    val enabled: Boolean? = null,
    val eligible: Boolean? = null,
    @SerializedName("public_enabled")
    val publicEnabled: Boolean? = null,
    @SerializedName("operator_access")
    val operatorAccess: Boolean? = null,
    @SerializedName("cohort_access")
    val cohortAccess: Boolean? = null,
    @SerializedName("access_mode")
    val accessMode: String? = null,
    @SerializedName("rollout_stage")
    val rolloutStage: String? = null,
    @SerializedName("internal_beta")
    val internalBeta: Boolean? = null,
    @SerializedName("product_name")
    val productName: String? = null,
    @SerializedName("fail_closed")
    val failClosed: Boolean? = null,
    @SerializedName("concurrent_proxies")
    val concurrentProxies: Boolean? = null,
    @SerializedName("ips_owned")
    val ipsOwned: Int? = null,
    @SerializedName("assignments_active")
    val assignmentsActive: Int? = null,
    val overview: DedicatedIpOverviewDto? = null,
    @SerializedName("quantity_options")
    val quantityOptions: List<Int>? = null
) {
    /**
     * True when any of enabled, eligible, operatorAccess or cohortAccess is exactly true, or when
     * accessMode matches qa, beta, staff, cohort or public ignoring case. A null flag or a null
     * accessMode counts as no access, so an empty response gives false. For example, enabled false
     * with accessMode "Beta" still gives true. publicEnabled, internalBeta and failClosed are not
     * checked.
     */
    val hasDedicatedIpAccess: Boolean
        get() = enabled == true ||
                eligible == true ||
                operatorAccess == true ||
                cohortAccess == true ||
                accessMode.equals("qa", ignoreCase = true) ||
                accessMode.equals("beta", ignoreCase = true) ||
                accessMode.equals("staff", ignoreCase = true) ||
                accessMode.equals("cohort", ignoreCase = true) ||
                accessMode.equals("public", ignoreCase = true)
}
