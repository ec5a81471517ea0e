/*
 * Article record whose six fields are all nullable and default to null.
 */
package online.galnonex.shared.network

data class SupportKbArticleDto(
    val id: Long? = null,
    val slug: String? = null,
    val title: String? = null,
    val category: String? = null,
    val excerpt: String? = null,
    val body: String? = null
)
