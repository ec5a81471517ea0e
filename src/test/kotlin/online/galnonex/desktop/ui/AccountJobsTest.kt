/*
 * Drives the Settings and Profile jobs through the ui functions against TestApi, checking the
 * state holders and repository flags they update. Because route replaces the routes signIn
 * installed, each test signs in or registers first and then adds the endpoints the job calls. The
 * update check points DesktopUpdateChecker at the test server through its URL property and changes
 * a single captured response between calls.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import online.galnonex.desktop.TestApi
import online.galnonex.desktop.TestApi.fail
import online.galnonex.desktop.TestApi.ok
import online.galnonex.desktop.data.DesktopUpdateChecker
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.data.UpdateCheckResult
import org.json.JSONObject

/** Settings and Profile jobs through the ui functions, the repository and the update checker. */
class AccountJobsTest {
    /**
     * A profile envelope with a fixed plan; the phone defaults to the value loadProfile is
     * expected to show.
     */
    private fun profile(name: String, phone: String = "5550100") =
        JSONObject().put("name", name).put("email", "user@example.test").put("phone", phone).put("plan_name", "Free")

    @Test
    fun `the update check tells up to date, available, a bad checksum and a failed fetch apart`() {
        // The route's handler captures this variable, so reassigning it changes what the next
        // check receives.
        var answer = MockResponse()
        // The path is outside /api/, so its route key keeps the leading slash.
        TestApi.route("GET /desktop-version.json" to { _, _ -> answer })
        System.setProperty(DesktopUpdateChecker.URL_PROPERTY, TestApi.server.url("/desktop-version.json").toString())
        fun version(code: Int, sha: String? = null) = MockResponse().setBody(
            JSONObject().put("version", "0.4.$code").put("versionCode", code).put("url", "https://example.test/x.exe").put("sha256", sha).toString(),
        )
        // The results place the running build's versionCode between these two values: 135 counts
        // as up to date and 136 as newer.
        answer = version(135)
        assertIs<UpdateCheckResult.UpToDate>(DesktopUpdateChecker.check())
        // Sixty-four hex characters, the length of a SHA-256 digest.
        answer = version(136, "ab".repeat(32))
        assertEquals("0.4.136", assertIs<UpdateCheckResult.Available>(DesktopUpdateChecker.check()).remote.version)
        // A malformed checksum makes the check fail even though the version is newer.
        answer = version(136, "not-a-checksum")
        assertEquals("Update metadata has an invalid sha256 checksum", assertIs<UpdateCheckResult.Failed>(DesktopUpdateChecker.check()).message)
        // A non-2xx status fails the check, and the status code appears in the message.
        answer = MockResponse().setResponseCode(503)
        assertEquals("Update check failed (503)", assertIs<UpdateCheckResult.Failed>(DesktopUpdateChecker.check()).message)
    }

    @Test
    fun `the profile loads, saves only changed fields, and shows the repository's refusals`() = runBlocking {
        TestApi.signIn()
        TestApi.route(
            "GET v1/auth/me" to { _, _ -> ok(profile("Test User")) },
            "PUT v1/auth/profile" to { _, body -> ok(profile(JSONObject(body).getString("name"), "7911123")) },
        )
        val fields = ProfileFields()
        loadProfile(fields)
        assertEquals("Test User" to "5550100", fields.name.value to fields.phone.value)

        // The fields still match what was loaded, so saving refuses without sending anything.
        saveProfile(fields)
        assertEquals("Nothing to update.", fields.error.value)
        // A name that is blank after trimming is refused locally.
        fields.name.value = "  "
        saveProfile(fields)
        assertEquals("Please enter your display name.", fields.error.value)
        // Neither refusal reached the server.
        assertTrue(TestApi.bodiesOf("PUT v1/auth/profile").isEmpty())

        fields.name.value = "Renamed"
        fields.dialCode.value = "+44"
        // The saved body shows the spaces and the leading zero were removed ("07911 123" becomes
        // "7911123"), with the dial code sent in its own field.
        fields.phone.value = "07911 123"
        saveProfile(fields)
        val sent = TestApi.bodiesOf("PUT v1/auth/profile").single()
        assertEquals(listOf("Renamed", "7911123", "+44"), listOf("name", "phone", "phone_dial_code").map { sent.getString(it) })
        assertEquals("Profile saved", fields.info.value)
        assertNull(fields.error.value)
    }

    @Test
    fun `a wrong current password is shown, and a changed password signs out`() = runBlocking {
        TestApi.signIn()
        // The handler accepts only the password signIn used.
        TestApi.route("POST v1/auth/change-password" to { _, body ->
            if (JSONObject(body).getString("current_password") == "pass-1") ok(JSONObject())
            // The repository reads this refusal from the envelope, as the API sends it.
            else fail(200, "Current password is incorrect")
        })
        val error = mutableStateOf<String?>(null)
        var signedOut = false
        // On refusal the error is set, the sign-out callback is not run and the session stays.
        changePasswordAndSignOut("wrong", "new-pass", error) { signedOut = true }
        assertEquals("Current password is incorrect", error.value)
        assertFalse(signedOut)
        assertTrue(SessionRepository.isLoggedIn)

        // After a successful change the callback runs and the repository is logged out.
        changePasswordAndSignOut("pass-1", "new-pass", error) { signedOut = true }
        assertTrue(signedOut)
        assertFalse(SessionRepository.isLoggedIn)
    }

    @Test
    fun `an email code is sent and its verification ends the pending state`() = runBlocking {
        // Registering with pending auth data leaves the repository waiting for verification.
        TestApi.route("POST v1/auth/register" to { _, _ -> ok(TestApi.authData(pending = true)) })
        SessionRepository.register("New", "new@example.test", "pw", "5550100", "+1")
        TestApi.route(
            "POST v1/security/email/send-otp" to { _, _ -> ok(JSONObject().put("user_message", "Code sent to new@example.test")) },
            "POST v1/security/email/verify-otp" to { _, body ->
                if (JSONObject(body).getString("otp") == "246810") ok(JSONObject()) else fail(422, "Invalid code")
            },
        )
        val info = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val pending = mutableStateOf(true)
        // The info text is the user_message from the send response.
        sendEmailCode(info, error)
        assertEquals("Code sent to new@example.test", info.value)
        // A rejected code sets the error and leaves the pending state as it was.
        verifyEmailCode("000000", pending, error)
        assertEquals("Invalid code", error.value)
        assertTrue(pending.value)
        // The handler accepts only "246810", so the space must be removed before the code is sent.
        verifyEmailCode("246 810", pending, error)
        // Both the local pending state and the repository's flag must be cleared.
        assertFalse(pending.value || SessionRepository.isPendingVerification)
        assertNull(error.value)
    }
}
