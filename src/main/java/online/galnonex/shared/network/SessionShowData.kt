/*
 * Session state read by Gson: a current or previous payload with its checksum and generation
 * numbers, where each field stays null when its key is absent.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class SessionShowData(
    val generation: Long? = null,
    @SerializedName("has_blob") val hasBlob: Boolean? = null,
    @SerializedName("has_prev_blob") val hasPrevBlob: Boolean? = null,
    @SerializedName("is_previous") val isPrevious: Boolean? = null,
    val checksum: String? = null,
    val payload: String? = null,
    @SerializedName("prev_generation") val prevGeneration: Long? = null
)
