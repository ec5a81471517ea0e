/*
 * Fetches a JSON version file over HTTP, parses it into DesktopVersionInfo, and compares its
 * versionCode with the running app's to produce an UpdateCheckResult. check chains fetchRemote and
 * evaluate, turning any exception into Failed; matchesSha256 tests downloaded bytes against a
 * published checksum.
 */
package online.galnonex.desktop.data

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import online.galnonex.desktop.AppInfo
import online.galnonex.shared.network.WaslGson

object DesktopUpdateChecker {
    /** System property that points the check at another version file, such as a server on this machine. */
    const val URL_PROPERTY = "wasl.update.url"

    /**
     * Exactly 64 hex digits in either case, with nothing before or after.
     */
    private val SHA256_HEX = Regex("^[a-fA-F0-9]{64}$")

    fun check(): UpdateCheckResult =
        try {
            evaluate(fetchRemote(), AppInfo.VERSION_CODE)
        } catch (e: Exception) {
            // Network, HTTP-status and parse errors all end here, keeping their message unless it
            // is null or blank.
            UpdateCheckResult.Failed(
                e.message?.takeIf { it.isNotBlank() } ?: "Could not check for updates",
            )
        }

    fun evaluate(remote: DesktopVersionInfo, localVersionCode: Int): UpdateCheckResult {
        // A missing versionCode counts as 0, so against any local code of 0 or more it reports
        // UpToDate.
        val remoteCode = remote.versionCode ?: 0
        if (remoteCode <= localVersionCode) {
            return UpdateCheckResult.UpToDate(remote)
        }
        val sha = remote.sha256?.trim().orEmpty()
        // An absent or blank checksum still allows Available; only a present but malformed one,
        // such as 63 hex digits, fails.
        if (sha.isNotEmpty() && !isValidSha256Hex(sha)) {
            return UpdateCheckResult.Failed("Update metadata has an invalid sha256 checksum")
        }
        return UpdateCheckResult.Available(remote)
    }

    fun isValidSha256Hex(value: String): Boolean = SHA256_HEX.matches(value.trim())

    fun matchesSha256(bytes: ByteArray, expectedHex: String): Boolean {
        if (!isValidSha256Hex(expectedHex)) return false
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Two lowercase hex digits per byte give 64 characters, matched case-insensitively against
        // the trimmed expected value.
        val actual = digest.joinToString("") { b -> "%02x".format(b) }
        return actual.equals(expectedHex.trim(), ignoreCase = true)
    }

    private fun fetchRemote(): DesktopVersionInfo {
        // An unset or blank property falls back to the built-in address.
        val url = URL(System.getProperty(URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: "https://browser.example/desktop-version.json")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            instanceFollowRedirects = true
        }
        try {
            val code = conn.responseCode
            val body = if (code in 200..299) {
                conn.inputStream?.bufferedReader()?.use { it.readText() } ?: ""
            } else {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            if (code !in 200..299) {
                throw IllegalStateException("Update check failed ($code)")
            }
            // A null parse result, as for an empty body, is also thrown.
            return WaslGson.instance.fromJson(body, DesktopVersionInfo::class.java)
                ?: throw IllegalStateException("Could not read update info")
        } finally {
            conn.disconnect()
        }
    }
}
