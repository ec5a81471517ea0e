package online.galnonex.desktop.data

internal object WorkspaceProxyPolicy {
    const val DEDICATED_NOTICE =
        "This Dedicated Proxy is assigned by the server. You can view host, port, protocol, and username here. " +
            "Those fields cannot be changed from the app."

    /**
     * Null, blank or unknown values fall back to http. Both "socks" and "socks5" map to socks5.
     */
    fun normalizeProtocol(raw: String?): String = when (raw?.trim()?.lowercase().orEmpty()) {
        "socks", "socks5" -> "socks5"
        "https" -> "https"
        else -> "http"
    }

    /**
     * While a proxy is required, user content is sinkholed unless the proxy is bound
     * together with the host and the sole bound proxy is unambiguous.
     */
    fun shouldSinkholeUserContent(
        proxyRequired: Boolean,
        proxyBoundWithHost: Boolean,
        soleBoundProxyUnambiguous: Boolean,
    ): Boolean {
        if (!proxyRequired) return false
        if (proxyBoundWithHost && soleBoundProxyUnambiguous) return false
        return true
    }

    /**
     * The empty-WS sinkhole applies only when a proxy is required, no direct workspace is
     * registered and the foreground workspace is not direct.
     */
    fun emptyWsSinkholeAllowed(
        proxyRequired: Boolean,
        allowDirectRegistered: Boolean,
        foregroundIsDirect: Boolean,
    ): Boolean = proxyRequired && !allowDirectRegistered && !foregroundIsDirect

    /**
     * Clearing marks the device direct when switching to direct, or when the proxy
     * was not required before.
     */
    fun clearMarksDeviceDirect(
        toDirect: Boolean,
        wasRequireProxy: Boolean,
    ): Boolean = toDirect || !wasRequireProxy

    /**
     * True only when exactly one workspace is proxied and the registered list is empty or holds
     * only that same id.
     */
    fun soleBoundProxyUnambiguous(
        registeredWorkspaceIds: List<String>,
        proxiedWorkspaceIds: List<String>,
    ): Boolean {
        if (proxiedWorkspaceIds.size != 1) return false
        if (registeredWorkspaceIds.size > 1) return false
        if (registeredWorkspaceIds.size == 1 && registeredWorkspaceIds[0] != proxiedWorkspaceIds[0]) {
            return false
        }
        return true
    }

    /**
     * https is offered only when the current value already normalizes to it, so an existing https
     * setting stays selectable.
     */
    fun protocolChoices(current: String): List<String> =
        if (normalizeProtocol(current) == "https") {
            listOf("http", "https", "socks5")
        } else {
            listOf("http", "socks5")
        }

    fun serverAssigned(hasDedicatedIp: Boolean?, hasManagedIp: Boolean?): Boolean =
        hasDedicatedIp == true || hasManagedIp == true

    /**
     * Quoted JSON password values become empty strings first. The second case-insensitive pass
     * then replaces any remaining password:value or password=value token with [redacted].
     */
    fun redactSecrets(text: String): String =
        text.replace(
            Regex("""(?i)("password"\s*:\s*)"(?:\\.|[^"\\])*""""),
            "$1\"\"",
        ).replace(Regex("""(?i)(password\s*[:=]\s*)\S+"""), "$1[redacted]")
}
