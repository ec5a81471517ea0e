/*
 * Checks the desktop sign-in flows and token refresh against routes stubbed through TestApi,
 * calling the flow functions directly with plain mutable states in place of a screen.
 * SessionRepository keeps the session between calls, so tests that assert on sign-in state log out
 * first. Each test reads the request bodies it sent back through TestApi.bodiesOf and then checks
 * the states the flows wrote.
 */
package online.galnonex.desktop

import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import online.galnonex.desktop.TestApi.fail
import online.galnonex.desktop.TestApi.ok
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.ui.DesktopAuthMode
import online.galnonex.desktop.ui.createAccount
import online.galnonex.desktop.ui.sendResetCode
import online.galnonex.desktop.ui.sendWhatsAppLoginCode
import online.galnonex.desktop.ui.signIn
import online.galnonex.desktop.ui.submitPasswordReset
import online.galnonex.desktop.ui.verifyWhatsAppOtp
import org.json.JSONArray
import org.json.JSONObject

class AuthFlowsTest {
    @Test
    fun `sign-in signs in with the right password and shows the server's refusal for a wrong one`() = runBlocking {
        // The stub accepts only the exact password with its spaces, so a successful sign-in shows
        // the password is not trimmed on the way out.
        TestApi.route("POST v1/auth/login" to { _, body ->
            if (JSONObject(body).getString("password") == " right pass ") ok(TestApi.authData())
            else fail(401, "Invalid email or password")
        })
        SessionRepository.logout()
        val busy = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        var signedIn = false
        // The 401 reply's message lands in error, the user stays signed out, and busy is cleared
        // even though it started true.
        signIn({ signedIn = true }, "user@example.test", mutableStateOf("wrong"), busy, error)
        assertEquals("Invalid email or password", error.value)
        assertFalse(signedIn || SessionRepository.isLoggedIn)
        assertFalse(busy.value)

        signIn({ signedIn = true }, "user@example.test", mutableStateOf(" right pass "), busy, error)
        assertTrue(signedIn && SessionRepository.isLoggedIn)
    }

    @Test
    fun `registration sends the phone and dial code and leaves the account pending verification`() = runBlocking {
        TestApi.route("POST v1/auth/register" to { _, _ -> ok(TestApi.authData(pending = true)) })
        SessionRepository.logout()
        val error = mutableStateOf<String?>(null)
        var signedIn = false
        // The phone is passed already reduced to digits, while the dial code comes from its own
        // state.
        createAccount({ signedIn = true }, "New User", "new@example.test", "5550100",
            mutableStateOf("pw-1"), mutableStateOf("+44"), mutableStateOf(true), error)
        val sent = TestApi.bodiesOf("POST v1/auth/register").single()
        assertEquals("5550100", sent.getString("phone"))
        assertEquals("+44", sent.getString("dial_code"))
        // A pending account still counts as signed in, so the callback fires.
        assertTrue(signedIn && SessionRepository.isPendingVerification)
        assertNull(error.value)
    }

    @Test
    fun `a reset code moves to the reset form and the reset sends only the code's digits`() = runBlocking {
        TestApi.route(
            "POST v1/auth/forgot-password" to { _, _ -> ok(JSONObject(), message = "Code sent by email") },
            "POST v1/auth/reset-password" to { _, body ->
                if (JSONObject(body).getString("otp") == "123456") ok(JSONObject()) else fail(422, "Invalid or expired code")
            },
        )
        val mode = mutableStateOf(DesktopAuthMode.Forgot)
        val info = mutableStateOf<String?>(null)
        val otp = mutableStateOf("old")
        val password = mutableStateOf("old")
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        sendResetCode("user@example.test", busy, info, otp, password, mode, error)
        assertEquals(DesktopAuthMode.Reset, mode.value)
        assertEquals("Code sent by email", info.value)
        // Both the code state and the password state are emptied when the reset form opens.
        assertEquals("", otp.value + password.value)

        // Non-digits are dropped, so this sends 654321; the stub refuses it with 422 and the form
        // stays on Reset.
        otp.value = "654 321"
        password.value = "new-pass"
        submitPasswordReset("user@example.test", otp, password, busy, mode, info, error)
        assertEquals("Invalid or expired code", error.value)
        assertEquals(DesktopAuthMode.Reset, mode.value)

        // The dash is dropped and 123456 is accepted, which returns the form to sign-in.
        otp.value = "123-456"
        submitPasswordReset("user@example.test", otp, password, busy, mode, info, error)
        assertEquals(DesktopAuthMode.SignIn, mode.value)
        assertNull(error.value)
        assertEquals("new-pass", TestApi.bodiesOf("POST v1/auth/reset-password").last().getString("new_password"))
    }

    @Test
    fun `a WhatsApp code starts the resend countdown, and a 2FA account is refused at verification`() = runBlocking {
        var twoFactor = true
        TestApi.route(
            "POST v1/auth/whatsapp/request-otp" to { _, _ -> ok(JSONObject().put("cooldown_seconds", 45).put("user_message", "Sent on WhatsApp")) },
            "POST v1/auth/whatsapp/verify-otp" to { _, _ ->
                ok(if (twoFactor) JSONObject().put("requires_2fa", true) else TestApi.authData())
            },
        )
        SessionRepository.logout()
        // The spaces around the dial code are trimmed before sending, as the request body check
        // below shows.
        val dial = mutableStateOf(" +1 ")
        val waOtp = mutableStateOf("stale")
        val seconds = mutableStateOf(0)
        val mode = mutableStateOf(DesktopAuthMode.WhatsAppPhone)
        val info = mutableStateOf<String?>(null)
        sendWhatsAppLoginCode("5550100", dial, mutableStateOf(true), info, waOtp, seconds, mode, mutableStateOf(null))
        // cooldown_seconds from the reply becomes the countdown, and user_message becomes the info
        // text.
        assertEquals(45, seconds.value)
        assertEquals(DesktopAuthMode.WhatsAppOtp, mode.value)
        assertEquals("Sent on WhatsApp", info.value)
        assertEquals("+1", TestApi.bodiesOf("POST v1/auth/whatsapp/request-otp").single().getString("dial_code"))

        waOtp.value = "12 34 56"
        val error = mutableStateOf<String?>(null)
        var signedIn = false
        verifyWhatsAppOtp("5550100", dial, waOtp, mutableStateOf(true), error) { signedIn = true }
        // A reply that asks for 2FA is turned into an error and does not sign the user in.
        assertTrue(error.value!!.contains("2FA"))
        assertFalse(signedIn || SessionRepository.isLoggedIn)

        twoFactor = false
        verifyWhatsAppOtp("5550100", dial, waOtp, mutableStateOf(true), error) { signedIn = true }
        assertTrue(signedIn && SessionRepository.isLoggedIn)
        // Spaces in the code are removed, so "12 34 56" goes out as "123456".
        assertEquals("123456", TestApi.bodiesOf("POST v1/auth/whatsapp/verify-otp").last().getString("otp"))
    }

    @Test
    fun `a 401 is mended by one refresh and the call is retried with the new token`() {
        val stale = TestApi.jwt("stale")
        val fresh = TestApi.jwt("fresh")
        // Starts signed in with a stale access token, which the workspace stub refuses.
        TestApi.signIn(access = stale, refresh = "refresh-old")
        TestApi.route(
            "GET v1/workspaces" to { req, _ ->
                if (req.getHeader("Authorization") == "Bearer $fresh") {
                    ok(JSONObject().put("workspaces", JSONArray().put(JSONObject().put("id", 7).put("name", "Google"))))
                } else fail(401, "Unauthorized")
            },
            "POST v1/auth/refresh" to { _, body ->
                if (JSONObject(body).getString("refresh_token") == "refresh-old") {
                    ok(JSONObject().put("tokens", JSONObject().put("access_token", fresh).put("refresh_token", "refresh-new")))
                } else fail(401, "Invalid refresh token")
            },
        )
        // The first request gets 401, the refresh swaps in the fresh token, and the retried
        // request returns the single workspace.
        assertEquals(listOf("Google"), SessionRepository.listWorkspaces().map { it.name })
        // Exactly one refresh call is made for the whole exchange.
        assertEquals(1, TestApi.bodiesOf("POST v1/auth/refresh").size)
    }
}
