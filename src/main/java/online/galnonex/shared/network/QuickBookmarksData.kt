/*
 * Carries the current slots and a separate defaults list, both nullable.
 */
package online.galnonex.shared.network

data class QuickBookmarksData(
    val slots: List<QuickBookmarkSlotDto>? = null,
    val defaults: List<QuickBookmarkSlotDto>? = null
)
