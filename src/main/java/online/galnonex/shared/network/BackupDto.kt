/*
 * Backup record read by Gson; every field is nullable with a null default, so missing keys stay
 * null.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class BackupDto(
    val id: Long? = null,
    val label: String? = null,
    @SerializedName("workspace_id") val workspaceId: Long? = null,
    @SerializedName("size_bytes") val sizeBytes: Long? = null,
    val status: String? = null,
)
