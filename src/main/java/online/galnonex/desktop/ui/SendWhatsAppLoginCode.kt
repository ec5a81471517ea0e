/*
 * Asks the session repository, off the main thread, to send a WhatsApp login code to the national
 * number with the chosen dial code. Success moves the screen to WhatsAppOtp mode with an empty
 * code field and a delivery message; failure only sets the error.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galnonex.desktop.data.SessionRepository

internal suspend fun sendWhatsAppLoginCode(
    phoneNational: String,
    dialCode: MutableState<String>,
    busy: MutableState<Boolean>,
    waInfo: MutableState<String?>,
    waOtp: MutableState<String>,
    waResendSeconds: MutableState<Int>,
    mode: MutableState<DesktopAuthMode>,
    error: MutableState<String?>,
) {
    val ok = withContext(Dispatchers.IO) {
        SessionRepository.requestWhatsAppLoginOtp(phoneNational, dialCode.value)
    }
    busy.value = false
    if (ok) {
        waInfo.value = SessionRepository.lastOtpDeliveryMessage()
            ?: "We sent a login code on WhatsApp."
        waOtp.value = ""
        // The repository's cooldown is clamped so the resend countdown never starts below zero: -5
        // becomes 0, while 30 stays 30.
        waResendSeconds.value = SessionRepository.lastOtpCooldownSeconds().coerceAtLeast(0)
        mode.value = DesktopAuthMode.WhatsAppOtp
    } else {
        error.value = SessionRepository.lastError ?: "Could not send login code"
    }
}
