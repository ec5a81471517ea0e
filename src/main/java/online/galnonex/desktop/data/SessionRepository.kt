/*
 * Wraps the shared session store and the account API for the desktop app. It turns their boolean
 * results and last-error fields into LoginResult values, thrown IllegalStateExceptions, or a
 * lastError string the UI can read. Every authenticated request goes through withAuthRetry, which
 * gets a header from auth() and repeats the request once after a 401 if a token refresh succeeds.
 * Billing data is cached in billingStatus so createWorkspace can check plan limits before posting,
 * and listing workspaces also refreshes the quick bookmark cache. Proxy editing first asks the
 * server whether the workspace's proxy is managed, then loads credentials, updates an existing
 * proxy, or creates a proxy and attaches it.
 */
package online.galnonex.desktop.data

import online.galnonex.desktop.AppInfo
import online.galnonex.desktop.engine.DesktopQuickBookmark
import online.galnonex.desktop.engine.QuickBookmarkToolbar
import online.galnonex.shared.device.WindowsDeviceInfoProvider
import online.galnonex.shared.network.ApiClient
import online.galnonex.shared.network.ApiResponse
import online.galnonex.shared.network.BillingStatusData
import online.galnonex.shared.network.ChangePasswordRequest
import online.galnonex.shared.network.ProxyCreateRequest
import online.galnonex.shared.network.ProxyCredentials
import online.galnonex.shared.network.ProxyDto
import online.galnonex.shared.network.UpdateProfileRequest
import online.galnonex.shared.network.UserProfileDto
import online.galnonex.shared.network.WaslApi
import online.galnonex.shared.network.WorkspaceCreateRequest
import online.galnonex.shared.network.WorkspaceDto
import online.galnonex.shared.session.WaslSessionStore
import retrofit2.Response

/** Desktop access to the shared session store and account API. */
object SessionRepository {
    /**
     * A getter rather than a stored value, so each call reads whatever ApiClient.api holds at that
     * moment.
     */
    private val api: WaslApi get() = ApiClient.api

    /**
     * Built on first use and restored from disk once inside also, so whichever member first
     * touches session, for example isLoggedIn, pays for the restore. The store is given the
     * ApiClient.api value from construction time, unlike the api getter above.
     */
    private val session: WaslSessionStore by lazy {
        WaslSessionStore(
            api = ApiClient.api,
            credentials = DesktopPrefs.credentials,
            deviceInfo = WindowsDeviceInfoProvider(
                deviceUuid = DesktopPrefs.deviceUuid(),
                appVersion = "${AppInfo.VERSION}-desktop",
                deviceName = "WASL Desktop",
            ),
        ).also { it.restoreFromDisk() }
    }

    /**
     * Outcome of the sign-in flows: message carries the OTP delivery text on success and the error
     * text on failure. Nothing in this object sets requires2fa, so it stays false.
     */
    data class LoginResult(
        val ok: Boolean,
        val message: String? = null,
        val requiresVerification: Boolean = false,
        val requires2fa: Boolean = false,
    )

    /**
     * True when either the session store or DesktopPrefs holds a non-blank access token; the user
     * counts as signed out only when both are null or blank.
     */
    val isLoggedIn: Boolean
        get() = !(session.accessToken.isNullOrBlank() && DesktopPrefs.accessToken().isNullOrBlank())

    val isPendingVerification: Boolean
        get() = session.pendingVerification

    fun lastOtpDeliveryMessage(): String? = session.lastOtpDeliveryMessage

    fun lastOtpCooldownSeconds(): Int = session.lastOtpCooldownSeconds

    /**
     * Only the email is trimmed and the password is passed as typed. Unlike the OTP helpers below,
     * this does not touch this object's lastError; failure text goes only into the result, with a
     * fixed fallback when the store's error is null.
     */
    fun login(email: String, password: String): LoginResult {
        val ok = session.login(email.trim(), password)
        if (!ok) {
            return LoginResult(false, session.lastError ?: "Login failed")
        }
        return LoginResult(
            ok = true,
            message = session.lastOtpDeliveryMessage,
            requiresVerification = session.pendingVerification,
        )
    }

    /**
     * Same result mapping as login; name, email and phone are trimmed, while dialCode is passed
     * through unchanged, null included.
     */
    fun register(name: String, email: String, password: String, phone: String, dialCode: String? = null): LoginResult {
        val ok = session.register(name.trim(), email.trim(), password, phone.trim(), dialCode)
        if (!ok) return LoginResult(false, session.lastError ?: "Register failed")
        return LoginResult(
            ok = true,
            message = session.lastOtpDeliveryMessage,
            requiresVerification = session.pendingVerification,
        )
    }

    fun sendVerificationOtp(): Boolean {
        // Cleared first so a message from an earlier call is not shown; on failure the store's
        // lastError is copied, and that value may itself be null.
        lastError = null
        if (!session.sendVerificationOtp()) {
            lastError = session.lastError
            return false
        }
        return true
    }

    fun verifyEmailOtp(otp: String): Boolean {
        lastError = null
        if (!session.verifyEmailOtp(otp)) {
            lastError = session.lastError
            return false
        }
        return true
    }

    /** Receive sign-in OTP on WhatsApp. */
    fun requestWhatsAppLoginOtp(phone: String, dialCode: String): Boolean {
        lastError = null
        if (!session.requestWhatsAppLoginOtp(phone.trim(), dialCode.trim())) {
            lastError = session.lastError
            return false
        }
        return true
    }

    /**
     * All three inputs are trimmed. lastError is cleared but not set on failure; the error text
     * travels only in the returned LoginResult.
     */
    fun verifyWhatsAppLoginOtp(phone: String, dialCode: String, otp: String): LoginResult {
        lastError = null
        val ok = session.verifyWhatsAppLoginOtp(phone.trim(), dialCode.trim(), otp.trim())
        if (!ok) return LoginResult(false, session.lastError ?: "WhatsApp sign-in failed")
        return LoginResult(
            ok = true,
            message = session.lastOtpDeliveryMessage,
            requiresVerification = session.pendingVerification,
        )
    }

    /**
     * The email is passed untrimmed here, unlike in login.
     */
    fun forgotPassword(email: String): Boolean {
        lastError = null
        if (!session.forgotPassword(email)) {
            lastError = session.lastError
            return false
        }
        return true
    }

    /**
     * Email, OTP and new password all go to the store untrimmed.
     */
    fun resetPassword(email: String, otp: String, newPassword: String): Boolean {
        lastError = null
        if (!session.resetPassword(email, otp, newPassword)) {
            lastError = session.lastError
            return false
        }
        return true
    }

    fun logout() {
        session.clear()
    }

    fun ensureToken(): Boolean = session.ensureFreshAccessToken()

    fun refresh(): Boolean = session.refreshAccessToken()

    /**
     * The result of ensureToken is ignored, so a header is returned even when the refresh attempt
     * failed.
     */
    fun auth(): String {
        ensureToken()
        return session.authHeader()
    }

    /**
     * Runs block with a header, and only on HTTP 401 where refresh() reports success runs it a
     * second time with a new header. Any other status, or a 401 whose refresh fails, is returned
     * unchanged, and exceptions from block reach the caller. Example: 401 then 200 returns the
     * 200; 401 then 401 returns the second 401.
     */
    fun <T> withAuthRetry(block: (String) -> Response<ApiResponse<T>>): Response<ApiResponse<T>> {
        var res = block(auth())
        if (res.code() == 401 && refresh()) {
            res = block(auth())
        }
        return res
    }

    /**
     * Throws instead of returning an empty list, so callers can tell a failure from having no
     * workspaces. On success the renewal message is replaced, becoming null when absent, and the
     * bookmark cache is refreshed before the list is returned.
     */
    fun listWorkspaces(): List<WorkspaceDto> {
        val res = withAuthRetry { api.workspaces(it).execute() }
        val body = res.body()
        if (res.isSuccessful && body?.success == true) {
            lastProxyRenewalMessage = body.data?.proxyRenewalMessage
            refreshQuickBookmarks()
            return body.data?.workspaces ?: emptyList()
        }
        throw IllegalStateException(
            body?.error ?: body?.message ?: "Could not load workspaces (${res.code()})",
        )
    }

    /** Latest proxy renewal warning from the workspace list. */
    @Volatile
    var lastProxyRenewalMessage: String? = null
        private set

    /**
     * Last successful billing payload. refreshBilling keeps the old value on failure, so it can be
     * stale; a successful response with null data sets it to null.
     */
    @Volatile
    var billingStatus: BillingStatusData? = null
        private set

    /** Plan limits and usage from the billing status endpoint. */
    fun refreshBilling(): BillingStatusData? {
        // Catches every failure: on a bad response or an exception it sets lastError and returns
        // the previous cached value, which is null before the first success.
        return try {
            val res = withAuthRetry { api.billingStatus(it).execute() }
            val body = res.body()
            if (res.isSuccessful && body?.success == true) {
                billingStatus = body.data
                body.data
            } else {
                lastError = body?.error ?: body?.message ?: "Could not load billing"
                billingStatus
            }
        } catch (e: Exception) {
            lastError = e.message
            billingStatus
        }
    }

    fun atWorkspaceLimit(): Boolean {
        // Uses the cached billing and fetches only when nothing is cached. With no billing at all
        // it answers false, so creation is not blocked.
        val b = billingStatus ?: refreshBilling() ?: return false
        val remaining = b.workspacesRemaining
        // workspacesRemaining takes precedence when present: zero or below means the limit is
        // reached.
        if (remaining != null) return remaining <= 0
        // Otherwise used is compared with the plan limit, preferring workspacesUsed over
        // usage.workspaces. Example: 3 used of 3 gives true, 2 of 3 gives false. A missing limit
        // or usage count gives false.
        val plan = b.plan?.workspaceLimit ?: return false
        val used = b.workspacesUsed ?: b.usage?.workspaces ?: return false
        return used >= plan
    }

    fun planLimitMessage(): String {
        // Reads only the cache and fills each missing part with a placeholder. With no billing
        // cached the text shows "? / ? on your plan".
        val b = billingStatus
        val name = b?.plan?.name ?: "your plan"
        val limit = b?.plan?.workspaceLimit ?: "?"
        val used = b?.workspacesUsed ?: b?.usage?.workspaces ?: "?"
        return "Workspace limit reached ($used / $limit on $name). Upgrade your plan for more workspaces."
    }

    fun listProxies(): List<ProxyDto> {
        // Every failure becomes an empty list, so an error looks the same as having no proxies.
        return try {
            val res = withAuthRetry { api.proxies(it).execute() }
            val body = res.body()
            if (res.isSuccessful && body?.success == true) body.data?.proxies ?: emptyList() else emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun createWorkspace(
        name: String,
        country: String? = null,
        language: String? = null,
        timezone: String? = null,
        currency: String? = null,
        proxyId: Long? = null,
    ): WorkspaceDto {
        val n = name.trim()
        // A blank name is rejected locally before any request.
        if (n.isEmpty()) throw IllegalStateException("Enter a workspace name")
        // Fetches billing first so the limit check uses current usage; if that fetch fails, the
        // previous cache is checked instead.
        refreshBilling()
        if (atWorkspaceLimit()) throw IllegalStateException(planLimitMessage())
        // Blank or missing locale fields fall back to US, en-US, America/New_York and USD, and
        // proxyId is sent as given, including null.
        val res = withAuthRetry {
            api.createWorkspace(
                it,
                WorkspaceCreateRequest(
                    name = n,
                    country = country?.trim()?.takeIf { s -> s.isNotEmpty() } ?: "US",
                    language = language?.trim()?.takeIf { s -> s.isNotEmpty() } ?: "en-US",
                    timezone = timezone?.trim()?.takeIf { s -> s.isNotEmpty() } ?: "America/New_York",
                    currency = currency?.trim()?.takeIf { s -> s.isNotEmpty() } ?: "USD",
                    proxyId = proxyId,
                ),
            ).execute()
        }
        val body = res.body()
        // A success flag without data is treated as a failure.
        if (res.isSuccessful && body?.success == true && body.data != null) {
            // Refreshes billing again so the cached usage includes the new workspace for the next
            // limit check.
            refreshBilling()
            return body.data
        }
        throw IllegalStateException(
            body?.error ?: body?.message ?: "Could not create workspace (${res.code()})",
        )
    }

    fun regenerateWorkspaceFingerprint(workspaceId: Long): WorkspaceDto {
        // Sends an empty map as the body and requires a workspace in the response, which it
        // returns.
        val res = withAuthRetry { api.regenerateWorkspaceFingerprint(it, workspaceId, emptyMap()).execute() }
        val body = res.body()
        if (res.isSuccessful && body?.success == true && body.data != null) {
            return body.data
        }
        throw IllegalStateException(
            body?.error ?: body?.message ?: "Could not update fingerprint (${res.code()})",
        )
    }

    /**
     * Returns null on any unsuccessful response without recording an error; exceptions from the
     * request reach the caller.
     */
    fun proxyCredentials(proxyId: Long): ProxyCredentials? {
        val res = withAuthRetry { api.proxyCredentials(it, proxyId).execute() }
        val body = res.body()
        return if (res.isSuccessful && body?.success == true) body.data else null
    }

    /** Loads proxy-backed workspace fields, including Dedicated Proxy fallbacks. */
    fun loadWorkspaceProxy(ws: WorkspaceDto): WorkspaceProxyForm {
        // dedicatedManaged makes its own request, so building the form costs one or two calls.
        val managed = dedicatedManaged(ws)
        // With no positive proxyId there are no credentials to fetch, so an empty http form comes
        // back, read-only only when the proxy is server-managed.
        val proxyId = ws.proxyId?.takeIf { it > 0 }
            ?: return WorkspaceProxyForm(
                protocol = "http",
                readOnly = managed,
                notice = if (managed) {
                    WorkspaceProxyPolicy.DEDICATED_NOTICE
                } else {
                    null
                },
            )

        // Exceptions here reach the caller, unlike the managed check above, which catches them.
        val res = withAuthRetry { api.proxyCredentials(it, proxyId).execute() }
        val c = if (res.isSuccessful && res.body()?.success == true) res.body()?.data else null
        // On failure the form falls back to the workspace's stored host, or its dedicated public
        // IP when that host is blank, and its port when it lies in 1..65535. The form is read-only
        // whatever the managed status.
        if (c == null) {
            val err = failureMessage(res, "Could not load proxy details")
            return WorkspaceProxyForm(
                host = ws.proxyHost?.trim().orEmpty().ifBlank { ws.dedicatedPublicIp?.trim().orEmpty() },
                port = ws.proxyPort?.takeIf { it in 1..65535 }?.toString().orEmpty(),
                protocol = WorkspaceProxyPolicy.normalizeProtocol(ws.proxyType),
                readOnly = true,
                notice = if (managed) {
                    WorkspaceProxyPolicy.DEDICATED_NOTICE
                } else {
                    "Proxy details could not be loaded. $err"
                },
                loadError = err,
            )
        }

        // Loaded credentials fill the form, with a null username or password shown as empty;
        // editing is blocked only for managed proxies.
        return WorkspaceProxyForm(
            host = c.host?.trim().orEmpty(),
            port = c.port?.takeIf { it in 1..65535 }?.toString().orEmpty(),
            protocol = WorkspaceProxyPolicy.normalizeProtocol(c.proxyType),
            username = c.username.orEmpty(),
            password = c.password.orEmpty(),
            readOnly = managed,
            notice = if (managed) {
                WorkspaceProxyPolicy.DEDICATED_NOTICE
            } else {
                null
            },
        )
    }

    /** Persists custom proxy fields; managed Dedicated Proxy rows are rejected. */
    fun saveWorkspaceProxy(
        ws: WorkspaceDto,
        host: String,
        port: Int,
        protocol: String,
        username: String?,
        password: String?,
    ) {
        // The managed check runs before input validation and costs a network request.
        if (dedicatedManaged(ws)) {
            throw IllegalStateException(
                WorkspaceProxyPolicy.DEDICATED_NOTICE,
            )
        }
        val h = host.trim()
        // Checked locally: a port of 0 or 70000, or a host made only of spaces, throws before any
        // request is sent.
        if (h.isEmpty() || port !in 1..65535) {
            throw IllegalStateException("Enter a valid host and port (1-65535).")
        }
        val type = WorkspaceProxyPolicy.normalizeProtocol(protocol)
        val existingId = ws.proxyId?.takeIf { it > 0 }
        // A proxy already attached is updated in place. The username is trimmed and the password
        // is not; both are sent as empty strings when null.
        if (existingId != null) {
            val res = withAuthRetry {
                api.updateProxy(
                    it,
                    existingId,
                    mapOf(
                        "proxy_type" to type,
                        "host" to h,
                        "port" to port,
                        "username" to (username?.trim().orEmpty()),
                        "password" to (password ?: ""),
                    ),
                ).execute()
            }
            val body = res.body()
            if (!res.isSuccessful || body?.success != true) {
                throw IllegalStateException(failureMessage(res, "Could not update proxy"))
            }
            return
        }

        // For a new proxy the country comes from the workspace's proxy country, then the workspace
        // country, then US.
        val country = ws.proxyCountry?.trim()?.takeIf { it.isNotEmpty() }
            ?: ws.country?.trim()?.takeIf { it.isNotEmpty() }
            ?: "US"
        // The label is the workspace name plus " proxy", cut to 80 characters. Blank credentials
        // are sent as null here, unlike the update path, which sends empty strings.
        val created = withAuthRetry {
            api.createProxy(
                it,
                ProxyCreateRequest(
                    label = (ws.name + " proxy").take(80),
                    country = country,
                    proxyType = type,
                    host = h,
                    port = port,
                    username = username?.trim()?.takeIf { s -> s.isNotEmpty() },
                    password = password?.takeIf { s -> s.isNotEmpty() },
                ),
            ).execute()
        }
        val createdBody = created.body()
        val newId = createdBody?.data?.id
        // A missing or non-positive id counts as failure because the attach step needs it.
        if (!created.isSuccessful || createdBody?.success != true || newId == null || newId <= 0L) {
            throw IllegalStateException(failureMessage(created, "Could not save proxy"))
        }
        // The proxy already exists by this point, so an attach failure reports that it was saved
        // but not attached.
        val attached = withAuthRetry {
            api.updateWorkspace(it, ws.id, mapOf("proxy_id" to newId)).execute()
        }
        val attachedBody = attached.body()
        if (!attached.isSuccessful || attachedBody?.success != true) {
            throw IllegalStateException(
                failureMessage(attached, "Proxy saved but could not attach to workspace"),
            )
        }
    }

    /**
     * Asks the server whether the workspace has a managed IP, and turns any failure or exception
     * into null. WorkspaceProxyPolicy.serverAssigned then decides from that answer together with
     * the workspace's own hasDedicatedIp flag.
     */
    private fun dedicatedManaged(ws: WorkspaceDto): Boolean {
        val apiManaged = try {
            val res = withAuthRetry { api.dedicatedIpWorkspaceNetwork(it, ws.id).execute() }
            val body = res.body()
            if (res.isSuccessful && body?.success == true) body.data?.hasManagedIp else null
        } catch (_: Exception) {
            null
        }
        return WorkspaceProxyPolicy.serverAssigned(
            hasDedicatedIp = ws.hasDedicatedIp,
            hasManagedIp = apiManaged,
        )
    }

    /**
     * Builds the error text from the first non-blank source: the body's error, the body's message,
     * the error field in the raw error body, and then the fallback with the status code. Every
     * result passes through redactSecrets. The raw body is read because Retrofit leaves body()
     * null for non-2xx responses.
     */
    private fun failureMessage(res: Response<*>, fallback: String): String {
        val body = res.body()
        (body as? ApiResponse<*>)?.error?.takeIf { it.isNotBlank() }?.let {
            return WorkspaceProxyPolicy.redactSecrets(it)
        }
        (body as? ApiResponse<*>)?.message?.takeIf { it.isNotBlank() }?.let {
            return WorkspaceProxyPolicy.redactSecrets(it)
        }
        // The error body stream can be read only once and may throw; a failure here is treated as
        // empty text.
        val raw = try {
            res.errorBody()?.string().orEmpty()
        } catch (_: Exception) {
            ""
        }
        // Takes the first "error" string value and allows escaped characters inside it; only \"
        // and \\ are unescaped afterwards. Example: {"error":"bad \"port\""} yields bad "port".
        val match = Regex(""""error"\s*:\s*"((?:\\.|[^"\\])*)"""").find(raw)
        val fromJson = match?.groupValues?.getOrNull(1)
            ?.replace("\\\"", "\"")
            ?.replace("\\\\", "\\")
        if (!fromJson.isNullOrBlank()) return WorkspaceProxyPolicy.redactSecrets(fromJson)
        // Example: fallback "Could not save proxy" with status 500 gives "Could not save proxy
        // (500)".
        return WorkspaceProxyPolicy.redactSecrets("$fallback (${res.code()})")
    }

    fun accountName(): String? = DesktopPrefs.credentials.accountName()

    /**
     * Shared by the error-reporting methods, which clear or overwrite it, so it reflects only the
     * latest such call. refreshBilling overwrites it without clearing first.
     */
    @Volatile
    var lastError: String? = null
        private set

    /**
     * Never throws. On success it stores the email and name in prefs and returns the profile.
     */
    fun fetchProfile(): UserProfileDto? {
        lastError = null
        return try {
            val res = withAuthRetry { api.me(it).execute() }
            val body = res.body()
            val data = body?.data
            if (res.isSuccessful && body?.success == true && data != null) {
                persistProfile(data)
                data
            } else {
                lastError = body?.error ?: body?.message ?: "Could not load profile"
                null
            }
        } catch (e: Exception) {
            lastError = e.message ?: "Could not load profile"
            null
        }
    }

    fun updateProfile(name: String? = null, phone: String? = null, dialCode: String? = null): UserProfileDto? {
        lastError = null
        val n = name?.trim()
        // Keeps only digits and strips leading zeros; for example "0712 345" becomes "712345". A
        // phone with no digits becomes an empty string, which is still sent.
        val p = phone?.filter { it.isDigit() }?.trimStart('0')
        // Returns early only when both name and phone are omitted; a dialCode alone does not count
        // as a change.
        if (n == null && p == null) {
            lastError = "Nothing to update."
            return null
        }
        if (n != null && n.isEmpty()) {
            lastError = "Please enter your display name."
            return null
        }
        return try {
            val res = withAuthRetry {
                api.updateProfile(it, UpdateProfileRequest(name = n, phone = p, phoneDialCode = dialCode)).execute()
            }
            val body = res.body()
            val data = body?.data
            if (res.isSuccessful && body?.success == true && data != null) {
                persistProfile(data)
                data
            } else {
                lastError = body?.error ?: body?.message ?: "Could not update profile"
                null
            }
        } catch (e: Exception) {
            lastError = e.message ?: "Could not update profile"
            null
        }
    }

    /** Changes password; on success signs out. */
    fun changePassword(currentPassword: String, newPassword: String): Boolean {
        lastError = null
        if (currentPassword.isBlank() || newPassword.isBlank()) {
            lastError = "Enter your current and new password."
            return false
        }
        return try {
            val req = ChangePasswordRequest(currentPassword, newPassword)
            // Does not use withAuthRetry. After a 401 and a successful refresh it retries only if
            // the error text is empty, equals "Unauthorized", or contains "Unauthenticated"; any
            // other text becomes lastError with no retry. Because Retrofit gives a null body for a
            // 401, the text is usually null and the request is retried.
            var res = api.changePassword(auth(), req).execute()
            if (res.code() == 401 && refresh()) {
                val authErr = res.body()?.error ?: res.body()?.message
                val sessionStale = authErr.isNullOrBlank() ||
                    authErr.equals("Unauthorized", ignoreCase = true) ||
                    authErr.contains("Unauthenticated", ignoreCase = true)
                if (!sessionStale) {
                    lastError = authErr
                    return false
                }
                res = api.changePassword(auth(), req).execute()
            }
            val body = res.body()
            if (res.isSuccessful && body?.success == true) {
                // Clears the session after success, so later calls have no token until the user
                // signs in again.
                logout()
                true
            } else {
                lastError = body?.error ?: body?.message ?: "Could not change password"
                false
            }
        } catch (e: Exception) {
            lastError = e.message ?: "Could not change password"
            false
        }
    }

    /**
     * Runs best-effort and ignores the response status. Only https links survive, trimmed, and a
     * blank label is replaced by the url; an http link, for example, is dropped.
     */
    fun refreshQuickBookmarks() {
        try {
            val res = withAuthRetry { api.quickBookmarks(it).execute() }
            val slots = res.body()?.data?.slots.orEmpty().mapNotNull { dto ->
                val url = dto.url?.trim().orEmpty()
                if (!url.startsWith("https://", ignoreCase = true)) return@mapNotNull null
                DesktopQuickBookmark(
                    slot = dto.slot,
                    url = url,
                    label = dto.label?.trim().orEmpty().ifBlank { url },
                )
            }
            // The cache is overwritten only when at least one slot survives, so an empty response
            // leaves the old toolbar.
            if (slots.isNotEmpty()) QuickBookmarkToolbar.saveCache(slots)
        } catch (_: Exception) {
            // Best effort: on failure the cached toolbar is left as it is.
        }
    }

    /**
     * Stores only the email and name locally; no other profile field is saved here.
     */
    private fun persistProfile(profile: UserProfileDto) {
        DesktopPrefs.credentials.saveAccountProfile(profile.email, profile.name)
    }
}
