/*
 * One quick bookmark slot, with slot defaulting to 0 and the JSON key icon_key filling iconKey.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class QuickBookmarkSlotDto(
    val slot: Int = 0,
    val url: String? = null,
    val label: String? = null,
    @SerializedName("icon_key") val iconKey: String? = null
)
