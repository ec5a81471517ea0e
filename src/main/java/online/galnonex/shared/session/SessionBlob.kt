package online.galnonex.shared.session

import org.json.JSONArray

/**
 * Параметры сессии
 * cookies — массив cookie
 * sessions — массив вкладок в виде JSON
 * activeTabKey — ключ активной вкладки
 */
data class SessionBlob(
    val version: Int,
    val contextId: String,
    val cookieStoreId: String,
    val cookies: JSONArray,
    val sessions: JSONArray,
    val activeTabKey: String?,
)
