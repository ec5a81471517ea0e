/*
 * Submits the email, reset code and new password to the session repository on the IO dispatcher.
 * Success returns the screen to SignIn and clears the code, password, reset message and error;
 * failure keeps the input so it can be retried.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galnonex.desktop.data.SessionRepository

internal suspend fun submitPasswordReset(
    trimmedEmail: String,
    resetOtp: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    mode: MutableState<DesktopAuthMode>,
    resetInfo: MutableState<String?>,
    error: MutableState<String?>,
) {
    val ok = withContext(Dispatchers.IO) {
        // Non-digit characters are stripped from the typed code first, so "123 456" is sent as
        // "123456".
        SessionRepository.resetPassword(
            trimmedEmail,
            resetOtp.value.filter { it.isDigit() },
            password.value,
        )
    }
    busy.value = false
    if (ok) {
        mode.value = DesktopAuthMode.SignIn
        resetOtp.value = ""
        password.value = ""
        resetInfo.value = null
        error.value = null
    } else {
        error.value = SessionRepository.lastError ?: "Could not reset password"
    }
}
