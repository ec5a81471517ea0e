/*
 * Holds a quality-report response in which every field is nullable and defaults to null, so any
 * JSON key missing from the payload stays null.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class DedicatedIpQualityReportData(
    val ok: Boolean? = null,
    @SerializedName("observed_ip") val observedIp: String? = null,
    @SerializedName("latency_ms") val latencyMs: Int? = null,
    val message: String? = null,
    val source: String? = null,
    val quarantine: Boolean? = null,
)
