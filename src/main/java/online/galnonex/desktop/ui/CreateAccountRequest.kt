/*
 * Makes a blocking registration call that passes the trimmed name, email and national phone number
 * straight through, reading the password and dial code from their state holders.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import online.galnonex.desktop.data.SessionRepository

internal fun createAccountRequest(
    trimmedName: String,
    trimmedEmail: String,
    phoneNational: String,
    password: MutableState<String>,
    dialCode: MutableState<String>,
): SessionRepository.LoginResult =
    SessionRepository.register(
        name = trimmedName,
        email = trimmedEmail,
        password = loginPassword(password),
        phone = phoneNational,
        dialCode = loginDialCode(dialCode),
    )
