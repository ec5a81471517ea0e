/*
 * Checks a WhatsApp one-time code on the IO dispatcher, then clears busy and calls onLoggedIn on
 * success or sets an error.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyWhatsAppOtp(
    phoneNational: String,
    dialCode: MutableState<String>,
    waOtp: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onLoggedIn: () -> Unit,
) {
    val result =
        withContext(Dispatchers.IO) {
            verifyWhatsAppOtpRequest(phoneNational, dialCode, waOtp)
        }
    setLoginBusy(busy, false)
    // Uses the same fallback text as sign-in when the result carries no message.
    if (result.ok) onLoggedIn() else setLoginError(error, result.message ?: "Sign-in failed")
}
