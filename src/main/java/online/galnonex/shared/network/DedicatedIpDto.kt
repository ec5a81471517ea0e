/*
 * Holds one dedicated IP record as Gson reads it from JSON, mapping snake_case keys like public_ip
 * and expires_at onto camelCase properties.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin generates a no-argument constructor; a key absent from
 * the JSON leaves id at 0 and the rest null, and autoRenew and lastQualityOk are nullable Ints.
 */
data class DedicatedIpDto(
    val id: Long = 0,
    @SerializedName("order_id") val orderId: Long? = null,
    @SerializedName("public_ip") val publicIp: String? = null,
    val country: String? = null,
    val city: String? = null,
    val status: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("assigned_workspace_id") val assignedWorkspaceId: Long? = null,
    @SerializedName("auto_renew") val autoRenew: Int? = null,
    @SerializedName("last_quality_ok") val lastQualityOk: Int? = null,
    val label: String? = null,
)
