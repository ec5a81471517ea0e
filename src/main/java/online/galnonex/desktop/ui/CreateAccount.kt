/*
 * Runs registration on the IO dispatcher, then clears the busy flag and either calls onLoggedIn or
 * records an error message.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createAccount(
    onLoggedIn: () -> Unit,
    trimmedName: String,
    trimmedEmail: String,
    phoneNational: String,
    password: MutableState<String>,
    dialCode: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val result =
        withContext(Dispatchers.IO) {
            createAccountRequest(trimmedName, trimmedEmail, phoneNational, password, dialCode)
        }
    // Busy is cleared before the branch, so it drops on both success and failure.
    setLoginBusy(busy, false)
    if (result.ok) onLoggedIn() else setLoginError(error, result.message ?: "Could not create account")
}
