/*
 * Requests a password-reset code for the email off the main thread, then writes the outcome into
 * Compose state owned by the caller. Success moves the screen to Reset mode with an empty code and
 * password; failure only sets the error.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galnonex.desktop.data.SessionRepository

internal suspend fun sendResetCode(
    trimmedEmail: String,
    busy: MutableState<Boolean>,
    resetInfo: MutableState<String?>,
    resetOtp: MutableState<String>,
    password: MutableState<String>,
    mode: MutableState<DesktopAuthMode>,
    error: MutableState<String?>,
) {
    val ok = withContext(Dispatchers.IO) { SessionRepository.forgotPassword(trimmedEmail) }
    // Cleared before branching, so busy ends false whether the request succeeded or failed.
    busy.value = false
    if (ok) {
        resetInfo.value = SessionRepository.lastOtpDeliveryMessage()
            ?: "If that account exists, a reset code was sent by WhatsApp and/or email"
        resetOtp.value = ""
        password.value = ""
        mode.value = DesktopAuthMode.Reset
    } else {
        error.value = SessionRepository.lastError ?: "Could not send reset code"
    }
}
