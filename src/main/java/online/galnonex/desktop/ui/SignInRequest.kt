/*
 * Makes a blocking login call with the trimmed email and the password read from its state holder.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import online.galnonex.desktop.data.SessionRepository

internal fun signInRequest(
    trimmedEmail: String,
    password: MutableState<String>,
): SessionRepository.LoginResult =
    SessionRepository.login(trimmedEmail, loginPassword(password))
