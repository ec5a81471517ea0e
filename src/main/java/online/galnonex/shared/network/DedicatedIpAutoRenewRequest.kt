/*
 * Request body toggling auto-renewal, serialized under JSON key auto_renew and defaulting to
 * false.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpAutoRenewRequest(
    @SerializedName("auto_renew") val autoRenew: Boolean = false
)
