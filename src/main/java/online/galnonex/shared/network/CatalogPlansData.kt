/*
 * Wraps the plan list found under the JSON key plans, which may be null.
 */
package online.galnonex.shared.network

data class CatalogPlansData(
    val plans: List<CatalogPlan>? = null,
)
