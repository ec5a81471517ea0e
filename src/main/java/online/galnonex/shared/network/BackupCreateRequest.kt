/*
 * Request body for creating a backup, serialized by Gson; unset fields default to zero, null or
 * "ready".
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class BackupCreateRequest(
    @SerializedName("workspace_id") val workspaceId: Long = 0L,
    val label: String? = null,
    @SerializedName("size_bytes") val sizeBytes: Long = 0L,
    val checksum: String? = null,
    val status: String = "ready",
)
