/*
 * Wraps a list of articles, which may be null rather than empty.
 */
package online.galnonex.shared.network

data class SupportKbData(
    val articles: List<SupportKbArticleDto>? = null
)
