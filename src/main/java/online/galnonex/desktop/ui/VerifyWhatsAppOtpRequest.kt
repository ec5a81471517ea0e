/*
 * Makes a blocking verification of a WhatsApp login code for the given phone number and dial code.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import online.galnonex.desktop.data.SessionRepository

internal fun verifyWhatsAppOtpRequest(
    phoneNational: String,
    dialCode: MutableState<String>,
    waOtp: MutableState<String>,
): SessionRepository.LoginResult {
    // Keeps only digit characters, so a code typed as "12 34-56" is sent as "123456".
    val otp = loginWaOtp(waOtp).filter { it.isDigit() }
    return SessionRepository.verifyWhatsAppLoginOtp(phoneNational, loginDialCode(dialCode), otp)
}
