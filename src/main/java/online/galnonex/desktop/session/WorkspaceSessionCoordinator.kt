/*
 * Ties a workspace's Firefox profile to a server-held session lease and a cookie blob. prepareOpen
 * claims the lease, stores its generation in DesktopPrefs and writes the downloaded cookies to the
 * workspace's pending-cookies file. launchBrowser hands that file to the profile bridge, deletes
 * it and starts Firefox behind the resolved proxy. stopAndSync asks Firefox to export cookies,
 * stops it, uploads the export and releases the lease under the stored generation. prepareOpen
 * should run before launchBrowser so the pending cookies exist, and abandonOpen releases the lease
 * on any failed open.
 */
package online.galnonex.desktop.session

import java.io.File
import online.galnonex.desktop.data.DesktopPrefs
import online.galnonex.desktop.data.DesktopProxyLocale
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.data.WorkspaceProxyPolicy
import online.galnonex.desktop.engine.FirefoxHost
import online.galnonex.desktop.engine.ProfilePreparer
import online.galnonex.desktop.engine.ProxyBind
import online.galnonex.desktop.engine.WorkspacePaths
import online.galnonex.shared.network.ApiClient
import online.galnonex.shared.network.WorkspaceDto
import online.galnonex.shared.session.SessionBlob
import online.galnonex.shared.session.WorkspaceSessionClient
import online.galnonex.shared.session.WorkspaceSessionPayload
import org.json.JSONArray
import org.json.JSONObject

/** Quản lý hồ sơ Firefox [context-{id}] + đồng bộ session/cookie blob với server. */
object WorkspaceSessionCoordinator {
    /**
     * Created on first use; auth and device id are passed as lambdas, so the client reads current
     * values at each call rather than values captured at creation.
     */
    private val client by lazy {
        WorkspaceSessionClient(
            api = ApiClient.api,
            authHeader = { SessionRepository.auth() },
            deviceUuid = { DesktopPrefs.deviceUuid() },
        )
    }

    /** Chuẩn bị lease + tải session cloud khi mở workspace. */
    fun prepareOpen(workspaceId: Long, takeOver: Boolean): OpenPrep {
        // The token is checked before any network call, so an expired sign-in never reaches claim.
        if (!SessionRepository.ensureToken()) {
            return OpenPrep.Failed("Sign-in expired. Please sign in again.")
        }
        val claim = client.claim(workspaceId, takeOver)
            ?: return OpenPrep.Failed("Could not open this workspace session. Please try again.")
        // On a conflict no generation is saved, so later release or upload calls do not act on a
        // lease this device does not hold.
        if (claim.conflict) {
            return OpenPrep.LeaseHeld
        }
        // Saved before the blob checks, so uploadAndRelease and abandonOpen can use the lease even
        // when the server has no blob.
        DesktopPrefs.saveGeneration(workspaceId, claim.generation)
        // Every Ready result, with or without data, reports sessionStateSkipped as true; missing
        // or blank data means zero cookies.
        if (!claim.hasBlob) {
            return OpenPrep.Ready(cookiesImported = 0, sessionStateSkipped = true)
        }
        val data = client.downloadWithFallback(workspaceId)
            ?: return OpenPrep.Ready(cookiesImported = 0, sessionStateSkipped = true)
        val payload = data.payload
        if (payload.isNullOrBlank()) {
            return OpenPrep.Ready(cookiesImported = 0, sessionStateSkipped = true)
        }
        // Cookies are not loaded here; they wait in the pending file until launchBrowser passes
        // them to the bridge.
        val applied = applyCookiesAndResumeHint(workspaceId, payload)
        return OpenPrep.Ready(
            cookiesImported = applied.cookieCount,
            sessionStateSkipped = true,
            resumeUrl = applied.resumeUrl,
        )
    }

    /**
     * Releases only when a generation above zero is stored, and swallows errors so it can run from
     * failure paths without masking the original exception.
     */
    fun abandonOpen(workspaceId: Long) {
        try {
            val gen = DesktopPrefs.generation(workspaceId)
            if (gen > 0) client.release(workspaceId, gen)
        } catch (_: Exception) {
        }
    }

    /** Ghi bridge + khởi chạy Firefox. Sync cookie chạy sau khi Firefox đóng. */
    fun launchBrowser(
        ws: WorkspaceDto,
        allowDirect: Boolean = true,
        startUrl: String? = null,
    ): String? {
        // A null return means Firefox started; a string is the user-facing reason it did not.
        val byoProxyRequired = requiresManagedOrByoProxy(ws)
        val proxy = if (byoProxyRequired) resolveProxy(ws) else null
        if (byoProxyRequired && (proxy == null || !proxy.hasHost())) {
            return "Dedicated Proxy connection unavailable. Check Connection settings and try again."
        }
        // Direct mode is chosen only when no proxy is required at all; a required but unresolved
        // proxy has already returned above.
        val useDirectBrowserProxy = !byoProxyRequired && proxy == null
        val pendingFile = WorkspacePaths.pendingCookiesFile(ws.id)
        val pendingJson = if (pendingFile.isFile) pendingFile.readText(Charsets.UTF_8) else null
        val ctx = DesktopProxyLocale.forWorkspace(
            byoProxyRequired,
            ws.country,
            ws.proxyCountry,
            ws.dedicatedIpCountry,
            ws.language,
            ws.fpLanguage,
            ws.timezone,
            ws.fpTimezone,
        )
        // A caller's non-blank startUrl wins over the platform default, and either is then
        // adjusted to the locale context.
        val entryUrl = DesktopProxyLocale.alignStartUrl(
            startUrl?.takeIf { it.isNotBlank() } ?: defaultStartUrl(ws),
            ctx,
        )
        // Leftover flag files from a previous run are removed so that only the new Firefox
        // instance can recreate them.
        File(WorkspacePaths.waslDir(ws.id), "proxy_ready.flag").delete()
        File(WorkspacePaths.waslDir(ws.id), "navigated.flag").delete()
        SessionRepository.refreshQuickBookmarks()
        ProfilePreparer.writeBridge(
            workspaceId = ws.id,
            proxy = proxy,
            directBrowserProxy = useDirectBrowserProxy,
            startUrl = entryUrl,
            cookiesPayloadJson = pendingJson,
            context = ctx,
        )
        // The pending file is deleted only after writeBridge returns, so if writing the bridge
        // throws, the cookies stay on disk for the next attempt.
        if (pendingFile.isFile) pendingFile.delete()
        // Navigation is deferred only when a proxy with a host is in use and there is a URL to
        // open.
        val delayProxyNav = proxy != null && proxy.hasHost() && !entryUrl.isNullOrBlank()
        return try {
            FirefoxHost.launch(ws.id, entryUrl, deferNavigation = delayProxyNav, locale = ctx)
            null
        } catch (e: Exception) {
            // The lease is released before rethrowing, so a failed launch does not keep the
            // workspace claimed.
            abandonOpen(ws.id)
            throw e
        }
    }

    /** Đồng bộ lên cloud sau khi đã đóng Firefox. */
    fun stopAndSync(workspaceId: Long): Boolean {
        // The export is requested while Firefox is still running; after up to 10 seconds Firefox
        // is stopped anyway and a missing export is uploaded as incomplete.
        FirefoxHost.requestCookieExport(workspaceId)
        val export = awaitExport(workspaceId, timeoutMs = 10_000)
        FirefoxHost.stop(workspaceId)
        return uploadAndRelease(workspaceId, export)
    }

    fun forceStopLocal(workspaceId: Long) {
        // Stops without any cookie export or upload, then releases the lease.
        FirefoxHost.forceStop(workspaceId)
        abandonOpen(workspaceId)
    }

    fun defaultStartUrl(ws: WorkspaceDto): String? {
        val plat = (ws.platform ?: "").lowercase()
        val name = ws.name.lowercase()
        // The first matching branch wins, so a platform of "Google Ads" yields the Google URL even
        // if the name mentions TikTok; a name of exactly "x" maps to x.com.
        return when {
            plat.contains("facebook") || name.contains("facebook") -> "https://www.facebook.com/"
            plat.contains("google") || name.contains("google") -> "https://www.google.com/"
            plat.contains("instagram") || name.contains("instagram") -> "https://www.instagram.com/"
            plat.contains("tiktok") || name.contains("tiktok") -> "https://www.tiktok.com/"
            plat.contains("x") || name.contains("twitter") || name == "x" -> "https://x.com/"
            else -> null
        }
    }

    /** Returns imported cookie count + suggested reopen URL. */
    private fun applyCookiesAndResumeHint(workspaceId: Long, payload: String): AppliedBlob {
        // An unparsable payload yields zero cookies and writes no pending file.
        val blob = try {
            WorkspaceSessionPayload.parse(payload)
        } catch (_: Exception) {
            return AppliedBlob(cookieCount = 0, resumeUrl = null)
        }
        // The pending file is written only for a non-empty cookie array, so an empty blob leaves
        // any older pending file in place.
        if (blob.cookies.length() > 0) {
            WorkspacePaths.pendingCookiesFile(workspaceId).writeText(blob.cookies.toString(), Charsets.UTF_8)
        }
        return AppliedBlob(
            cookieCount = blob.cookies.length(),
            resumeUrl = resumeUrlFromSessions(blob),
        )
    }

    private fun resumeUrlFromSessions(blob: SessionBlob): String? {
        val sessions = blob.sessions
        if (sessions.length() == 0) return null
        val activeKey = blob.activeTabKey
        if (!activeKey.isNullOrBlank()) {
            for (i in 0 until sessions.length()) {
                val obj = sessions.optJSONObject(i) ?: continue
                if (obj.optString("tabKey") != activeKey) continue
                urlAt(sessions, i)?.let { return it }
            }
        }
        for (i in 0 until sessions.length()) {
            urlAt(sessions, i)?.let { return it }
        }
        return null
    }

    private data class AppliedBlob(val cookieCount: Int, val resumeUrl: String?)

    /**
     * optString gives an empty string for a missing url, which the blank check rejects like any
     * non-http(s) value.
     */
    private fun urlAt(sessions: JSONArray, index: Int): String? {
        val obj = sessions.optJSONObject(index) ?: return null
        val url = obj.optString("url")
        if (url.isBlank()) return null
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        return url
    }

    /** Managed Dedicated Proxy or BYO workspace proxy. */
    fun requiresManagedOrByoProxy(ws: WorkspaceDto): Boolean =
        ws.hasDedicatedIp == true ||
            (ws.proxyId ?: 0L) > 0 ||
            !ws.proxyHost.isNullOrBlank()

    /**
     * A stored proxyId takes priority and needs fetched credentials with both host and port,
     * otherwise null; the credentials' proxy type overrides the workspace's. The inline host and
     * port are used without credentials.
     */
    private fun resolveProxy(ws: WorkspaceDto): ProxyBind? {
        return when {
            (ws.proxyId ?: 0L) > 0 -> {
                val creds = SessionRepository.proxyCredentials(ws.proxyId!!) ?: return null
                val host = creds.host ?: return null
                val port = creds.port ?: return null
                ProxyBind(
                    type = WorkspaceProxyPolicy.normalizeProtocol(creds.proxyType ?: ws.proxyType),
                    host = host,
                    port = port,
                    username = creds.username,
                    password = creds.password,
                    label = "proxy-${ws.proxyId}",
                )
            }
            ws.proxyHost != null && ws.proxyPort != null ->
                ProxyBind(
                    type = WorkspaceProxyPolicy.normalizeProtocol(ws.proxyType),
                    host = ws.proxyHost,
                    port = ws.proxyPort,
                    username = null,
                    password = null,
                    label = "workspace-proxy",
                )
            else -> null
        }
    }

    /** Chờ file export cookie xuất hiện (tối đa timeoutMs), đọc rồi xoá nó. */
    private fun awaitExport(workspaceId: Long, timeoutMs: Long): JSONObject? {
        // Polls every 150 ms until the deadline; once the file appears it is deleted whether or
        // not it parses, and malformed JSON gives null.
        val file = WorkspacePaths.exportFile(workspaceId)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (file.isFile) {
                return try {
                    JSONObject(file.readText(Charsets.UTF_8))
                } catch (_: Exception) {
                    null
                } finally {
                    file.delete()
                }
            }
            Thread.sleep(150)
        }
        return null
    }

    private fun uploadAndRelease(workspaceId: Long, export: JSONObject?): Boolean {
        if (!SessionRepository.ensureToken()) return false
        var gen = DesktopPrefs.generation(workspaceId)
        // Without a stored generation, a lease is claimed without takeover; a conflict or failed
        // claim aborts the upload.
        if (gen < 1) {
            val claim = client.claim(workspaceId, false) ?: return false
            if (claim.conflict) return false
            gen = claim.generation
            DesktopPrefs.saveGeneration(workspaceId, gen)
        }
        val contextId = WorkspacePaths.contextId(workspaceId)
        val cookieArray = export?.optJSONArray("cookies")
        // A missing export or a missing cookies array marks the upload incomplete, and an empty
        // cookie array is sent in its place.
        val tabIncomplete = cookieArray == null
        // The store id comes from the export when non-blank, else "firefox-default" when the
        // export reports collapsed, else the workspace's own store id.
        val cookieStoreId = export?.optString("cookieStoreId")?.takeIf { it.isNotBlank() }
            ?: if (export?.optBoolean("collapsed") == true) "firefox-default"
            else WorkspacePaths.cookieStoreId(workspaceId)
        val payload = WorkspaceSessionPayload.build(
            contextId = contextId,
            cookieStoreId = cookieStoreId,
            cookies = cookieArray ?: JSONArray(),
            sessions = JSONArray(),
            activeTabKey = null,
        ) ?: return false
        val putResult = client.put(workspaceId, gen, payload, tabIncomplete)
        // A failed put returns false without releasing, so the lease stays held; on success the
        // release result becomes the return value.
        if (putResult != WorkspaceSessionClient.PutResult.OK) return false
        return client.release(workspaceId, gen)
    }

    /**
     * Result of prepareOpen: Ready to launch, LeaseHeld by another claim, or Failed with a message
     * for the user.
     */
    sealed class OpenPrep {
        data class Ready(
            val cookiesImported: Int,
            val sessionStateSkipped: Boolean,
            val resumeUrl: String? = null,
        ) : OpenPrep()

        data object LeaseHeld : OpenPrep()

        data class Failed(val message: String) : OpenPrep()
    }
}
