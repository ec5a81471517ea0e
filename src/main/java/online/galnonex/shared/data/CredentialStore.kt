/*
 * Declares the persistence contract for session tokens, a device identifier, pending
 * email-verification state and account profile fields, plus wiping the session.
 */
package online.galnonex.shared.data

/** Abstraction over token / identity persistence. */
interface CredentialStore {
    fun accessToken(): String?
    fun refreshToken(): String?
    fun saveTokens(access: String?, refresh: String?)
    fun deviceUuid(): String
    fun pendingVerification(): Boolean
    fun setPendingVerification(pending: Boolean, email: String? = null)
    fun accountEmail(): String?
    fun accountName(): String?
    fun saveAccountProfile(email: String? = null, name: String? = null)
    fun clearSession()
}
