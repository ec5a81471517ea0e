/*
 * Request body that declares slots non-nullable and defaults it to an empty list.
 */
package online.galnonex.shared.network

data class QuickBookmarksPutRequest(
    val slots: List<QuickBookmarkSlotDto> = emptyList()
)
