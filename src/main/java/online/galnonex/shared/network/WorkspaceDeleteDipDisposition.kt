/*
 * Describes the action taken on a deleted workspace's dedicated IP, with the managed IP id and the
 * id it was reassigned to.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class WorkspaceDeleteDipDisposition(
    val action: String? = null,
    @SerializedName("managed_ip_id") val managedIpId: Long? = null,
    @SerializedName("reassigned_to") val reassignedTo: Long? = null
)
