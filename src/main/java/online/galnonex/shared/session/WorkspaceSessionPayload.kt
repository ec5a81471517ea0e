package online.galnonex.shared.session

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object WorkspaceSessionPayload {
    const val SCHEMA_VERSION = 1
    /**
     * The limit counts UTF-8 bytes of the encoded JSON, not string characters.
     */
    const val MAX_BYTES = 2_500_000

    fun sha256Hex(raw: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // A 32-byte digest becomes 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Build the session payload, fitting its UTF-8 size under [MAX_BYTES]:
     *
     * 1. Try the full set (sessions + all cookies).
     * 2. If too large, blank each `stateRaw` one at a time, starting from the LAST
     *    session, re-measuring after each.
     * 3. If even with all state blanked it is still too large, drop all sessions,
     *    then drop cookies last-first until it fits.
     * 4. If it can't fit at all, returns null.
     */
    fun build(
        contextId: String,
        cookieStoreId: String,
        cookies: JSONArray?,
        sessions: JSONArray?,
        activeTabKey: String?,
    ): String? {
        val root = JSONObject()
            .put("v", SCHEMA_VERSION)
            .put("contextId", contextId)
            .put("cookieStoreId", cookieStoreId)
            .put("cookies", cookies ?: JSONArray())
            .put("sessions", sessions ?: JSONArray())
        // A blank key is left out, which matches parse turning a blank activeTabKey into null.
        if (!activeTabKey.isNullOrBlank()) root.put("activeTabKey", activeTabKey)
        return fit(root)
    }

    fun parse(payload: String): SessionBlob {
        val o = JSONObject(payload)
        // A missing "v" reads as the current version and missing arrays become empty. Invalid JSON
        // throws to the caller.
        return SessionBlob(
            o.optInt("v", SCHEMA_VERSION),
            o.optString("contextId"),
            o.optString("cookieStoreId"),
            o.optJSONArray("cookies") ?: JSONArray(),
            o.optJSONArray("sessions") ?: JSONArray(),
            o.optString("activeTabKey").ifBlank { null },
        )
    }

    /**
     * @return the encoded root once it fits, or null if it cannot fit even when
     *   every entry is reduced/dropped.
     */
    fun fit(root: JSONObject): String? {
        // 1. full set
        var encoded = encode(root)
        if (!tooBig(encoded)) return encoded

        // The steps below change root's arrays in place, so root is left reduced even when null is
        // returned.
        val sessions = root.optJSONArray("sessions")
        if (sessions != null) {
            // 2. blank stateRaw per session, last-first, re-measuring after each
            //    so we stop as soon as it fits.
            for (i in sessions.length() - 1 downTo 0) {
                // Entries that are not JSON objects are skipped, and blanking them saves nothing.
                sessions.optJSONObject(i)?.put("stateRaw", "")
                encoded = encode(root)
                if (!tooBig(encoded)) return encoded
            }
            // 3a. still too big with all state blanked -> drop all sessions.
            root.put("sessions", JSONArray())
            encoded = encode(root)
            if (!tooBig(encoded)) return encoded
        }

        // 3b. drop whole cookie entries last-first, re-measuring.
        val cookies = root.optJSONArray("cookies")
        if (cookies != null) {
            // The whole root is re-encoded after each removal, so a long cookie list means many
            // full encodes.
            while (cookies.length() > 0 && tooBig(encode(root))) {
                cookies.remove(cookies.length() - 1)
            }
            encoded = encode(root)
            if (!tooBig(encoded)) return encoded
        }

        // 4. cannot fit even after maximal reduction.
        return null
    }

    private fun encode(root: JSONObject): String = root.toString()

    private fun tooBig(encoded: String): Boolean = encoded.toByteArray(Charsets.UTF_8).size > MAX_BYTES
}
