/*
 * Turns error text or a throwable into a short message for the user. A throwable is first mapped
 * by the shared session store, then softened: the text is lowercased and matched against keyword
 * groups in order, so the first matching group wins, and text that matches nothing is cut to 160
 * characters.
 */
package online.galnonex.desktop.ui

import online.galnonex.shared.session.WaslSessionStore

internal object UserFacingErrors {
    fun fromThrowable(e: Throwable): String = soften(WaslSessionStore.userFacingNetworkError(e))

    fun soften(raw: String?): String {
        val msg = raw?.trim().orEmpty()
        // Null, empty or whitespace-only input all give the generic retry message.
        if (msg.isEmpty()) return "Something went wrong. Please try again."
        val lower = msg.lowercase()
        return when {
            // Order matters: text naming both a browser term and a proxy term gets the browser
            // message, since this branch is checked first.
            lower.contains("firefox") || lower.contains("gecko") ||
                lower.contains("wasl-gecko") || lower.contains("esr") ||
                lower.contains("wasl_firefox") ->
                "A supported browser is required to launch workspaces. Install it and try again."

            lower.contains("fail closed") || (lower.contains("proxy required") && lower.contains("credential")) ||
                lower.contains("credentials unavailable") || lower.contains("missing host") ->
                "Dedicated Proxy connection unavailable. Check Connection settings and try again."

            lower.contains("could not claim") || lower.contains("session lease") ->
                "Could not open this workspace session. Please try again."

            lower.contains("session expired") || lower.contains("sign in again") ->
                "Sign-in expired. Please sign in again."

            lower.contains("socks") || lower.contains("jwt") ->
                "Connection could not be prepared. Please try again."

            // Technical or overly long messages go through the shared network mapping instead.
            lower.contains("gson") || lower.contains("exception") || lower.contains("at online.") ||
                msg.length > 160 ->
                softenNetworkOnly(WaslSessionStore.userFacingNetworkError(RuntimeException(msg)))

            else -> msg.take(160)
        }
    }

    /**
     * Turns a mapped message that mentions signing in into the generic retry text.
     */
    private fun softenNetworkOnly(mapped: String): String =
        if (mapped.lowercase().contains("signing in")) {
            "Something went wrong. Please try again."
        } else mapped
}
