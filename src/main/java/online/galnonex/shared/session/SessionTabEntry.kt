/*
 * Converts one tab's saved state to and from a JSONObject; toJson writes null strings as empty
 * strings and fromJson maps blank strings back to null, so nulls survive a round trip.
 */
package online.galnonex.shared.session

import org.json.JSONObject

data class SessionTabEntry(
    val tabKey: String,
    val url: String?,
    val title: String?,
    val stateRaw: String?,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val contextId: String? = null,
) {

    /**
     * contextId is left out when null or blank rather than written empty; fromJson then reads it
     * as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("tabKey", tabKey)
        .put("url", url ?: "")
        .put("title", title ?: "")
        .put("stateRaw", stateRaw ?: "")
        .put("canGoBack", canGoBack)
        .put("canGoForward", canGoForward)
        .apply {
            if (!contextId.isNullOrBlank()) put("contextId", contextId)
        }

    companion object {

        /**
         * A missing tabKey becomes an empty string, not null; an empty object gives tabKey "",
         * null text fields and both flags false.
         */
        fun fromJson(obj: JSONObject): SessionTabEntry {
            // парсим то, что записал toJson; пустые строки становятся null
            val tabKey = obj.optString("tabKey")
            // Whitespace-only values also turn into null here.
            val url = obj.optString("url").takeIf { it.isNotBlank() }
            val title = obj.optString("title").takeIf { it.isNotBlank() }
            val stateRaw = obj.optString("stateRaw").takeIf { it.isNotBlank() }
            val canGoBack = obj.optBoolean("canGoBack", false)
            val canGoForward = obj.optBoolean("canGoForward", false)
            val contextId = obj.optString("contextId").takeIf { it.isNotBlank() }
            return SessionTabEntry(
                tabKey = tabKey,
                url = url,
                title = title,
                stateRaw = stateRaw,
                canGoBack = canGoBack,
                canGoForward = canGoForward,
                contextId = contextId,
            )
        }
    }
}
