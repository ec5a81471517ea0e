/*
 * Nested usage counts inside the billing status; backup_bytes is a Long, so larger byte totals
 * fit.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class BillingUsage(
    val workspaces: Int? = null,
    val proxies: Int? = null,
    val backups: Int? = null,
    @SerializedName("backup_bytes") val backupBytes: Long? = null,
)
