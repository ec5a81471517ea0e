/*
 * Builds the quality-report body sent from the device, with JSON keys set by SerializedName, such
 * as observed_ip and latency_ms.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpQualityReportRequest(
    val ok: Boolean = false,
    @SerializedName("observed_ip") val observedIp: String = "",
    @SerializedName("latency_ms") val latencyMs: Int? = null,
    val message: String? = null,
    val transport: String? = "device_okhttp",
)
