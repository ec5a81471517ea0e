/*
 * Holds what happened to the dedicated IP when a workspace was deleted, read from dedicated_ip.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class WorkspaceDeleteData(
    @SerializedName("dedicated_ip") val dedicatedIp: WorkspaceDeleteDipDisposition? = null
)
