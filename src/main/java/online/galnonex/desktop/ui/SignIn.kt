/*
 * Performs sign-in on the IO dispatcher, then clears busy and either calls onLoggedIn or stores an
 * error.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun signIn(
    onLoggedIn: () -> Unit,
    trimmedEmail: String,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val result =
        withContext(Dispatchers.IO) {
            signInRequest(trimmedEmail, password)
        }
    setLoginBusy(busy, false)
    // A failure whose result has no message still reports the fixed fallback text.
    if (result.ok) onLoggedIn() else setLoginError(error, result.message ?: "Sign-in failed")
}
