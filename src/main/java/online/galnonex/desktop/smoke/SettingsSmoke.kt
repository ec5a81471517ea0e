/*
 * Prints version, stored preferences and login state, then runs an update check, where Failed
 * aborts but Available does not. It logs in with environment credentials only when no session
 * exists, then fetches the profile. SETTINGS_SMOKE_OK prints only if every step succeeds.
 */
@file:JvmName("SettingsSmoke")

package online.galnonex.desktop.smoke

import online.galnonex.desktop.AppInfo
import online.galnonex.desktop.data.DesktopPrefs
import online.galnonex.desktop.data.DesktopUpdateChecker
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.data.UpdateCheckResult

/** Settings/about smoke check. */
fun main() {
    println("app=${AppInfo.VERSION} code=${AppInfo.VERSION_CODE}")
    println("email=${DesktopPrefs.email()}")
    // Only the first eight characters of the device UUID are shown.
    println("device=${DesktopPrefs.deviceUuid().take(8)}…")
    println("loggedIn=${SessionRepository.isLoggedIn}")
    when (val u = DesktopUpdateChecker.check()) {
        is UpdateCheckResult.UpToDate ->
            println("update=up-to-date remote=${u.remote.version} code=${u.remote.versionCode}")
        is UpdateCheckResult.Available ->
            println("update=available remote=${u.remote.version} url=${u.remote.url}")
        is UpdateCheckResult.Failed ->
            error("update check failed: ${u.message}")
    }
    // An existing session skips login entirely, so the environment variables are needed only on a
    // fresh setup.
    if (!SessionRepository.isLoggedIn) {
        val email = System.getenv("WASL_SMOKE_EMAIL")?.trim().orEmpty()
        val password = System.getenv("WASL_SMOKE_PASSWORD")?.trim().orEmpty()
        if (email.isBlank() || password.isBlank()) {
            error("Not logged in and WASL_SMOKE_EMAIL/PASSWORD not set")
        }
        val login = SessionRepository.login(email, password)
        println("login ok=${login.ok} msg=${login.message}")
        if (!login.ok) error("login failed")
    }
    // A null profile aborts the run and reports SessionRepository.lastError as the reason.
    val profile = SessionRepository.fetchProfile()
        ?: error("fetchProfile failed: ${SessionRepository.lastError}")
    println("profile email=${profile.email} name=${profile.name} plan=${profile.planName}")
    println("SETTINGS_SMOKE_OK")
}
