/*
 * Groups timeout constants for ordinary and proxied pages, and clamps raw millisecond values into
 * a range from a floor up to 180 000 ms.
 */
package online.galnonex.desktop.data

object DesktopPageWatch {
    const val PAGE_LOAD_TIMEOUT_MS = 55_000L
    const val PAGE_LOAD_FLOOR_MS = 45_000L
    const val PAGE_PAINT_TIMEOUT_MS = 40_000L
    const val PAGE_PAINT_FLOOR_MS = 30_000L

    const val PROXY_LOAD_TIMEOUT_MS = 70_000L
    const val PROXY_PAINT_TIMEOUT_MS = 60_000L

    const val FIREFOX_CONNECTION_TIMEOUT_SEC = 90
    const val FIREFOX_RESPONSE_TIMEOUT_SEC = 300

    /**
     * For example 10 000 becomes 45 000, 200 000 becomes 180 000, and values inside the range pass
     * through unchanged.
     */
    fun clampPageLoadMs(raw: Long): Long = raw.coerceIn(PAGE_LOAD_FLOOR_MS, 180_000L)

    fun clampPagePaintMs(raw: Long): Long = raw.coerceIn(PAGE_PAINT_FLOOR_MS, 180_000L)

    /**
     * Proxy clamps use the timeout constant itself as the floor.
     */
    fun clampProxyLoadMs(raw: Long): Long = raw.coerceIn(PROXY_LOAD_TIMEOUT_MS, 180_000L)

    fun clampProxyPaintMs(raw: Long): Long = raw.coerceIn(PROXY_PAINT_TIMEOUT_MS, 180_000L)

    /** Blank samples are ignored once the document paint has been accepted. */
    fun shouldIgnoreBlankSampleAfterPaint(documentPaintAccepted: Boolean, proxyRequired: Boolean): Boolean =
        documentPaintAccepted
}
