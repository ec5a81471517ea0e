/*
 * Keeps an in-memory sign-in session (access token, pending-verification flag, OTP delivery text,
 * last error) in step with a persisted credential store while making blocking Retrofit calls for
 * login, registration, WhatsApp OTP sign-in, email verification, password reset and token refresh.
 * Each call uses execute(), so it blocks the calling thread. Each call returns a Boolean instead
 * of throwing, and most failures leave a readable message in lastError. Successful sign-ins write
 * tokens, the verification flag and the profile to the store. restoreFromDisk reloads them after
 * start-up, and clear wipes memory and disk together. ensureFreshAccessToken reads the JWT's exp
 * claim locally and calls refresh only near expiry, while the companion helpers turn exceptions
 * and error responses into short messages.
 */
package online.galnonex.shared.session

import java.util.Base64

import online.galnonex.shared.data.CredentialStore
import online.galnonex.shared.device.DeviceInfoProvider
import online.galnonex.shared.network.ApiResponse
import online.galnonex.shared.network.ForgotPasswordRequest
import online.galnonex.shared.network.LoginRequest
import online.galnonex.shared.network.RefreshTokenRequest
import online.galnonex.shared.network.RegisterRequest
import online.galnonex.shared.network.ResetPasswordRequest
import online.galnonex.shared.network.VerifyOtpRequest
import online.galnonex.shared.network.WaslApi
import online.galnonex.shared.network.WhatsAppLoginRequestOtpBody
import online.galnonex.shared.network.WhatsAppLoginVerifyOtpBody

import org.json.JSONObject

import retrofit2.Response

/**
 * Coordinates Retrofit auth calls with [CredentialStore].
 */
class WaslSessionStore(
    private val api: WaslApi,
    private val credentials: CredentialStore,
    private val deviceInfo: DeviceInfoProvider,
) {
    /**
     * Volatile so other threads see the latest token; null or blank means there is no usable
     * session, and only this class assigns it.
     */
    @Volatile
    var accessToken: String? = null
        private set

    /**
     * Only written on failure and never reset on success, so it is meaningful only right after a
     * call has returned false.
     */
    @Volatile
    var lastError: String? = null
        private set

    /** True when the server expects email/OTP verification before protected APIs. */
    @Volatile
    var pendingVerification: Boolean = false
        private set

    /** Latest server message about where an OTP or reset code was delivered. */
    @Volatile
    var lastOtpDeliveryMessage: String? = null
        private set

    /** Last server-suggested cooldown (seconds) for resend; default 60. */
    @Volatile
    var lastOtpCooldownSeconds: Int = 60
        private set

    /**
     * Reloads just the token and the verification flag; the OTP message, cooldown and lastError
     * stay as they are in memory.
     */
    fun restoreFromDisk() {
        accessToken = credentials.accessToken()
        pendingVerification = credentials.pendingVerification()
    }

    /**
     * Clears memory and disk together; lastError and lastOtpCooldownSeconds are deliberately left
     * as they were.
     */
    fun clear() {
        accessToken = null
        pendingVerification = false
        lastOtpDeliveryMessage = null
        credentials.clearSession()
    }

    /**
     * With no token this yields "Bearer " and nothing after it; the verification calls check the
     * token before using this.
     */
    fun authHeader(): String = "Bearer ${accessToken.orEmpty()}"

    /**
     * Refreshes [accessToken] when its JWT expiry falls within [skewSeconds] from now.
     * Returns false when no token is available or the refresh fails.
     */
    @Synchronized
    fun ensureFreshAccessToken(skewSeconds: Int = 90): Boolean {
        // Falls back to the stored token, so this works even if restoreFromDisk was never called.
        if (accessToken.isNullOrBlank()) {
            accessToken = credentials.accessToken()
        }
        if (accessToken.isNullOrBlank()) return false
        // Example with skew 90: exp 1000 and now 920 gives 1000 <= 1010, so it refreshes; at now
        // 900, 1000 <= 990 is false and the current token is kept.
        if (!isAccessTokenExpiredOrNear(skewSeconds)) return true
        return refreshAccessToken()
    }

    /**
     * Shares the instance lock with ensureFreshAccessToken (re-entrant when called from it), so
     * concurrent callers are serialized; a second caller going through ensureFreshAccessToken then
     * sees the new token and skips the network.
     */
    @Synchronized
    fun refreshAccessToken(): Boolean {
        // With no stored refresh token it returns false without setting lastError.
        val refresh = credentials.refreshToken() ?: return false
        return try {
            val response = api.refresh(RefreshTokenRequest(refresh)).execute()
            val res = response.body()
            if (res?.success == true) {
                val newTok = res.data?.tokens?.accessToken
                if (!newTok.isNullOrBlank()) {
                    accessToken = newTok
                    // Reuses the old refresh token when the server does not send a new one.
                    credentials.saveTokens(accessToken, res.data.tokens.refreshToken ?: refresh)
                    true
                } else {
                    lastError = parseApiError(response).first ?: "Refresh failed"
                    // Only a 401 drops the session, so the next ensureFreshAccessToken returns
                    // false; other status codes keep the tokens for a later retry.
                    if (response.code() == 401) clear()
                    false
                }
            } else {
                lastError = parseApiError(response).first ?: "Refresh failed"
                if (response.code() == 401) clear()
                false
            }
        } catch (e: Exception) {
            // Network or parsing exceptions keep the existing session intact.
            lastError = userFacingNetworkError(e)
            false
        }
    }

    fun login(email: String, password: String): Boolean {
        return try {
            val d = deviceInfo.current()
            val response = api.login(
                LoginRequest(
                    email = email,
                    password = password,
                    deviceUuid = d.deviceUuid,
                    deviceName = d.deviceName,
                    osVersion = d.osVersion,
                    appVersion = d.appVersion,
                ),
            ).execute()
            val res = response.body()
            if (res?.success == true) {
                // On success the token may still be null and is stored as is.
                accessToken = res.data?.tokens?.accessToken
                credentials.saveTokens(accessToken, res.data?.tokens?.refreshToken)
                // Pending if either the explicit flag is set or the user's status text equals
                // "pending_verification".
                val pending = (res.data?.requiresVerification == true) ||
                    (res.data?.user?.get("status")?.toString() == "pending_verification")
                pendingVerification = pending
                // Persisting the flag lets restoreFromDisk bring back the verification step after
                // a restart.
                credentials.setPendingVerification(pending, email)
                // Replaces any earlier message, becoming null when neither the verification text
                // nor a non-blank top-level message is present.
                lastOtpDeliveryMessage = res.data?.verification?.userMessage ?: res.message?.takeIf { it.isNotBlank() }
                // Prefers the server's email over the typed one for the stored profile.
                val em = res.data?.user?.get("email")?.toString() ?: email
                val nm = res.data?.user?.get("name")?.toString()
                credentials.saveAccountProfile(em, nm)
                true
            } else {
                lastError = parseApiError(response).first ?: "Login failed"
                false
            }
        } catch (e: Exception) {
            lastError = userFacingNetworkError(e)
            false
        }
    }

    fun register(name: String, email: String, password: String, phone: String, dialCode: String? = null): Boolean {
        return try {
            val d = deviceInfo.current()
            val response = api.register(
                RegisterRequest(
                    name,
                    email,
                    password,
                    phone,
                    dialCode,
                    d.deviceUuid,
                    d.deviceName,
                    d.osVersion,
                    d.appVersion,
                ),
            ).execute()
            val res = response.body()
            if (res?.success == true) {
                accessToken = res.data?.tokens?.accessToken
                credentials.saveTokens(accessToken, res.data?.tokens?.refreshToken)
                val pending = (res.data?.requiresVerification == true) ||
                    (res.data?.user?.get("status")?.toString() == "pending_verification")
                pendingVerification = pending
                credentials.setPendingVerification(pending, email)
                lastOtpDeliveryMessage = res.data?.verification?.userMessage ?: res.message?.takeIf { it.isNotBlank() }
                // Unlike login, the profile is saved from the typed email and name, not from the
                // server's user data.
                credentials.saveAccountProfile(email, name)
                true
            } else {
                lastError = parseApiError(response).first ?: "Register failed"
                false
            }
        } catch (e: Exception) {
            lastError = userFacingNetworkError(e)
            false
        }
    }

    fun sendVerificationOtp(): Boolean {
        // Checks only the in-memory token, with no disk fallback, and returns false without
        // setting lastError.
        if (accessToken.isNullOrBlank()) return false
        return try {
            val response = api.sendEmailOtp(authHeader()).execute()
            val res = response.body()
            if (res?.success == true) {
                lastOtpDeliveryMessage = res.data?.userMessage
                    ?: res.message?.takeIf { it.isNotBlank() }
                    ?: "A new code was sent on WhatsApp and/or by email."
                true
            } else {
                lastError = parseApiError(response).first ?: "Could not resend code"
                false
            }
        } catch (e: Exception) {
            lastError = userFacingNetworkError(e)
            false
        }
    }

    /**
     * Success clears the pending flag in memory and on disk; failure leaves it set.
     */
    fun verifyEmailOtp(otp: String): Boolean {
        if (accessToken.isNullOrBlank()) return false
        return try {
            val response = api.verifyEmailOtp(authHeader(), VerifyOtpRequest(otp)).execute()
            val res = response.body()
            if (res?.success == true) {
                pendingVerification = false
                credentials.setPendingVerification(false)
                true
            } else {
                lastError = parseApiError(response).first ?: "Verification failed"
                false
            }
        } catch (e: Exception) {
            lastError = userFacingNetworkError(e)
            false
        }
    }

    /**
     * Unauthenticated; it stores no tokens, only the cooldown and delivery text for the next step.
     */
    fun requestWhatsAppLoginOtp(phone: String, dialCode: String): Boolean {
        return try {
            val response = api.whatsappLoginRequestOtp(WhatsAppLoginRequestOtpBody(phone, dialCode)).execute()
            val res = response.body()
            if (res?.success == true) {
                // A missing, zero or negative cooldown becomes 60; for example, 30 stays 30 and 0
                // becomes 60.
                lastOtpCooldownSeconds = res.data?.cooldownSeconds?.takeIf { it > 0 } ?: 60
                lastOtpDeliveryMessage = res.data?.userMessage
                    ?: res.message?.takeIf { it.isNotBlank() }
                    ?: "We sent a login code on WhatsApp."
                true
            } else {
                lastError = parseApiError(response).first ?: "Could not send login code"
                false
            }
        } catch (e: Exception) {
            lastError = userFacingNetworkError(e)
            false
        }
    }

    fun verifyWhatsAppLoginOtp(phone: String, dialCode: String, otp: String): Boolean {
        return try {
            val d = deviceInfo.current()
            val response = api.whatsappLoginVerifyOtp(
                WhatsAppLoginVerifyOtpBody(
                    phone,
                    dialCode,
                    otp.trim(),
                    d.deviceUuid,
                    d.deviceName,
                    d.osVersion,
                    d.appVersion,
                ),
            ).execute()
            val res = response.body()
            if (res?.success == true) {
                // A 2FA account counts as failure even though the server reported success, and no
                // token is saved.
                if (res.data?.requires2fa == true) {
                    lastError = "This account requires authenticator 2FA. Sign in with email and password."
                    return false
                }
                accessToken = res.data?.tokens?.accessToken
                credentials.saveTokens(accessToken, res.data?.tokens?.refreshToken)
                // Blank when the response has no user email; the profile then keeps the previously
                // stored account email.
                val email = res.data?.user?.get("email")?.toString() ?: ""
                val pending = (res.data?.requiresVerification == true) ||
                    (res.data?.user?.get("status")?.toString() == "pending_verification")
                pendingVerification = pending
                credentials.setPendingVerification(pending, email)
                lastOtpDeliveryMessage = res.data?.verification?.userMessage
                    ?: res.message?.takeIf { it.isNotBlank() }
                credentials.saveAccountProfile(
                    email.ifBlank { credentials.accountEmail() ?: "" },
                    res.data?.user?.get("name")?.toString(),
                )
                true
            } else {
                lastError = parseApiError(response).first ?: "WhatsApp sign-in failed"
                false
            }
        } catch (e: Exception) {
            lastError = userFacingNetworkError(e)
            false
        }
    }

    /**
     * Email is trimmed and lowercased before sending; the success text stays vague about whether
     * the account exists.
     */
    fun forgotPassword(email: String): Boolean {
        return try {
            val response = api.forgotPassword(ForgotPasswordRequest(email.trim().lowercase())).execute()
            val res = response.body()
            if (res?.success == true) {
                lastOtpDeliveryMessage = res.message?.takeIf { it.isNotBlank() }
                    ?: "If that account exists, a reset code was sent by WhatsApp and/or email"
                true
            } else {
                lastError = parseApiError(response).first ?: "Could not send reset code"
                false
            }
        } catch (e: Exception) {
            lastError = userFacingNetworkError(e)
            false
        }
    }

    /**
     * Touches neither tokens nor verification state, so the user still has to sign in afterwards.
     */
    fun resetPassword(email: String, otp: String, newPassword: String): Boolean {
        return try {
            val response = api.resetPassword(
                ResetPasswordRequest(
                    email.trim().lowercase(),
                    otp.trim(),
                    newPassword,
                ),
            ).execute()
            val res = response.body()
            if (res?.success == true) {
                true
            } else {
                lastError = parseApiError(response).first ?: "Could not reset password"
                false
            }
        } catch (e: Exception) {
            lastError = userFacingNetworkError(e)
            false
        }
    }

    /**
     * Returns true (refresh needed) when the token is missing or has fewer than two dot-separated
     * parts. Returns false when exp is absent or the payload cannot be decoded, so such a token is
     * used unchanged.
     */
    private fun isAccessTokenExpiredOrNear(skewSeconds: Int): Boolean {
        val token = accessToken ?: return true
        return try {
            val parts = token.split('.')
            if (parts.size < 2) return true
            // Pads the base64url payload to a multiple of 4: length 10 gives m=2 and adds "==";
            // length 12 is left alone. A remainder of 1 cannot decode, and the catch returns
            // false.
            val payloadB64 = parts[1].let { p ->
                val m = p.length % 4
                if (m == 0) p else p + "=".repeat(4 - m)
            }
            val json = String(Base64.getUrlDecoder().decode(payloadB64), Charsets.UTF_8)
            val exp = JSONObject(json).optLong("exp", 0L)
            if (exp <= 0L) return false
            // exp is in epoch seconds, so milliseconds are divided by 1000 before adding the skew.
            exp <= System.currentTimeMillis() / 1000L + skewSeconds
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        /** Avoids showing Gson/TypeAdapter noise or full traces to end users. */
        fun userFacingNetworkError(e: Throwable): String {
            // Uses the first non-blank of the exception's or its cause's message and matches it
            // lowercased.
            val raw = listOfNotNull(e.message, e.cause?.message).firstOrNull { it.isNotBlank() }.orEmpty()
            val s = raw.lowercase()
            // Serialization-related wording is checked before the network cases, so it always
            // wins.
            if (s.contains("unable to create instance") ||
                s.contains("typeadapter") ||
                s.contains("jsonelement") ||
                s.contains("expected begin") ||
                (s.contains("gson") && s.contains("serialize"))
            ) {
                return "Could not read the server response. Please try again or update the app."
            }
            // Order decides overlaps: a message with both "timed out" and "401" gets the timeout
            // text.
            return when {
                s.contains("timeout") || s.contains("timed out") ->
                    "Connection timed out. Check your network and try again."
                s.contains("unable to resolve host") || s.contains("failed to connect") ||
                    s.contains("network is unreachable") || s.contains("connection refused") ->
                    "Could not reach WASL. Check your internet connection."
                s.contains("401") || s.contains("unauthorized") ->
                    "Sign-in expired or rejected. Try again."
                // Long or trace-like text becomes a generic line; anything else is shown, cut to
                // 160 characters, with blank becoming "Network error".
                raw.length > 160 || s.contains("exception") || s.contains("at online.") || s.contains("com.google.gson") ->
                    "Something went wrong signing in. Please try again."
                else -> raw.ifBlank { "Network error" }.take(160)
            }
        }

        /**
         * Returns the message and HTTP code. Precedence is body error, then body message, then
         * error-body JSON "error" and then "message", then the first 200 raw characters when the
         * error body is not JSON, else null.
         */
        fun parseApiError(response: Response<*>): Pair<String?, Int> {
            val code = response.code()
            (response.body() as? ApiResponse<*>)?.let { api ->
                val msg = api.error?.takeIf { it.isNotBlank() } ?: api.message?.takeIf { it.isNotBlank() }
                if (msg != null) return msg to code
            }
            val raw = try {
                // Reading the error body can throw, and that is treated as no body; OkHttp's
                // string() also consumes it, so it can be read once.
                response.errorBody()?.string()
            } catch (_: Exception) {
                null
            }
            if (!raw.isNullOrBlank()) {
                try {
                    val o = JSONObject(raw)
                    val msg = listOf("error", "message")
                        .firstNotNullOfOrNull { k -> o.optString(k, "").takeIf { it.isNotBlank() } }
                    if (msg != null) return msg to code
                } catch (_: Exception) {
                    // Only unparseable text reaches this raw fallback; valid JSON without either
                    // key falls through to null.
                    return raw.take(200) to code
                }
            }
            return null to code
        }
    }
}
