/*
 * Builds the window's top level: a themed surface that shows either the sign-in screen or the
 * signed-in shell, plus the text field and info text that every screen reuses. AuthScreen holds
 * all sign-in state and switches between the sign-in, register, forgot, reset, WhatsApp phone and
 * WhatsApp code modes. Each button checks required fields locally through submit, then runs a flow
 * function such as signIn or sendWhatsAppLoginCode. That function receives the state objects and
 * writes results, errors and the next mode back into them. AuthedShell switches between Home,
 * Settings and Profile with a row of tab buttons. Both shells report sign-in and sign-out through
 * callbacks that flip one loggedIn flag.
 */
package online.galnonex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.ui.theme.WaslColors
import online.galnonex.desktop.ui.theme.WaslTheme
import online.galnonex.shared.network.WorkspaceDto

/** The desktop window's content: the signed-out screen, or the signed-in shell. */
@Composable
fun WaslDesktopApp() {
    WaslTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Read from the repository once, when first composed; after that only the two
            // callbacks below change which screen shows.
            var loggedIn by remember { mutableStateOf(SessionRepository.isLoggedIn) }
            if (loggedIn) {
                AuthedShell(onSignedOut = { loggedIn = false })
            } else {
                AuthScreen(onLoggedIn = { loggedIn = true })
            }
        }
    }
}

/**
 * This helper and the setters below only assign the given value to the given state.
 */
internal fun setLoginBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

internal fun setLoginError(error: MutableState<String?>, message: String?) {
    error.value = message
}

/** The password is passed as typed, spaces included. */
internal fun loginPassword(password: MutableState<String>): String = password.value

/**
 * Trims surrounding spaces, so " +1 " becomes "+1".
 */
internal fun loginDialCode(dialCode: MutableState<String>): String = dialCode.value.trim()

/**
 * Only surrounding spaces are trimmed here; inner spaces such as those in "12 34 56" stay.
 */
internal fun loginWaOtp(waOtp: MutableState<String>): String = waOtp.value.trim()

internal fun setWorkspaces(workspacesState: MutableState<List<WorkspaceDto>?>, workspaces: List<WorkspaceDto>?) {
    workspacesState.value = workspaces
}

internal fun setMessage(messageState: MutableState<String?>, message: String?) {
    messageState.value = message
}

internal fun setMessageIsError(messageIsErrorState: MutableState<Boolean>, isError: Boolean) {
    messageIsErrorState.value = isError
}

internal fun setConfirmClearCache(state: MutableState<WorkspaceDto?>, ws: WorkspaceDto?) {
    state.value = ws
}

internal fun setConfirmClearSiteData(state: MutableState<WorkspaceDto?>, ws: WorkspaceDto?) {
    state.value = ws
}

internal fun setConfirmRemoveHistory(state: MutableState<WorkspaceDto?>, ws: WorkspaceDto?) {
    state.value = ws
}

internal fun setConfirmUpdateFingerprint(state: MutableState<WorkspaceDto?>, ws: WorkspaceDto?) {
    state.value = ws
}

/**
 * Force-stops the workspace's browser off the UI thread and releases its lease without syncing;
 * the row shows Stopping meanwhile and the running tick moves on afterwards.
 */
internal fun forceStopWorkspace(
    scope: CoroutineScope,
    busyIdState: MutableState<Long?>,
    busyPhaseState: MutableState<RowPhase?>,
    statusLineState: MutableState<String?>,
    messageIsErrorState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    runningTickState: MutableState<Int>,
    ws: WorkspaceDto,
) {
    // The row is marked Stopping before the blocking stop moves to Dispatchers.IO, so the user
    // sees progress at once.
    scope.launch {
        startRow(busyIdState, busyPhaseState, statusLineState, ws.id, RowPhase.Stopping, "Force stopping ${ws.name}…")
        try {
            withContext(Dispatchers.IO) { forceStopSession(ws) }
            showMessage(messageIsErrorState, messageState, "${ws.name} was force stopped. Its session was not synced.", isError = false)
        } catch (e: Exception) {
            // Any exception is turned into a user-facing error message instead of escaping the
            // coroutine.
            showMessage(messageIsErrorState, messageState, UserFacingErrors.fromThrowable(e), isError = true)
        } finally {
            // Runs on success, on failure and on cancellation alike, so the row does not stay in
            // the Stopping phase.
            clearRow(busyIdState, busyPhaseState, statusLineState, runningTickState)
        }
    }
}

@Composable
private fun AuthScreen(onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The form states below are shared by all modes, so an email typed at sign-in is still there
    // on the forgot and reset forms.
    val mode = remember { mutableStateOf(DesktopAuthMode.SignIn) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Registration and WhatsApp sign-in start with +1 as the dial code.
    val dialCode = remember { mutableStateOf("+1") }
    val phone = remember { mutableStateOf("") }
    val resetOtp = remember { mutableStateOf("") }
    val waOtp = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val resetInfo = remember { mutableStateOf<String?>(null) }
    val waInfo = remember { mutableStateOf<String?>(null) }
    // Seconds left before a WhatsApp code can be resent; 0 means resend is allowed.
    val waResendSeconds = remember { mutableStateOf(0) }

    // Keyed on the value, the effect restarts each time the value changes. Each run waits one
    // second and subtracts one, so 45 counts down to 0 in about 45 seconds and stops there.
    LaunchedEffect(waResendSeconds.value) {
        if (waResendSeconds.value > 0) {
            delay(1_000)
            waResendSeconds.value -= 1
        }
    }

    // Clears any error so that a message from one mode is not shown in the next.
    fun switchTo(next: DesktopAuthMode) {
        error.value = null
        mode.value = next
    }

    // Starts a request: a blank required field is refused before busy is set.
    fun submit(missing: String?, block: suspend () -> Unit) {
        if (missing != null) {
            error.value = missing
            return
        }
        // busy is only raised here; the flow functions receive busy and clear it themselves, as
        // signIn does after a refused password.
        error.value = null
        setLoginBusy(busy, true)
        // The block runs in the composition's scope, so it is cancelled if the auth screen leaves
        // composition.
        scope.launch { block() }
    }

    // Keeps digits only and is recomputed on every recomposition: "(555) 010-0" becomes "5550100",
    // and a phone with no digits counts as empty.
    val phoneNational = phone.value.filter { it.isDigit() }
    Box(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
        Card(modifier = Modifier.width(440.dp).padding(24.dp), colors = CardDefaults.cardColors(containerColor = WaslColors.Ink3)) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("WASL Browser", style = MaterialTheme.typography.headlineMedium, color = WaslColors.Accent)
                Text(
                    when (mode.value) {
                        DesktopAuthMode.SignIn -> "Sign in"
                        DesktopAuthMode.Register -> "Create account"
                        DesktopAuthMode.Forgot -> "Reset your password"
                        DesktopAuthMode.Reset -> "Enter the reset code"
                        DesktopAuthMode.WhatsAppPhone -> "Sign in with WhatsApp"
                        DesktopAuthMode.WhatsAppOtp -> "Enter the WhatsApp code"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                // One flag disables every field and button while a request runs.
                val enabled = !busy.value
                when (mode.value) {
                    DesktopAuthMode.SignIn -> {
                        Field("Email", email, enabled)
                        Field("Password", password, enabled, secret = true)
                        Button(onClick = {
                            submit(if (email.value.isBlank() || password.value.isEmpty()) "Enter your email and password" else null) {
                                signIn(onLoggedIn, email.value.trim(), password, busy, error)
                            }
                        }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("Sign in") }
                        Row {
                            TextButton(onClick = { switchTo(DesktopAuthMode.Forgot) }, enabled = enabled) { Text("Forgot password?") }
                            TextButton(onClick = { switchTo(DesktopAuthMode.WhatsAppPhone) }, enabled = enabled) { Text("Use WhatsApp") }
                        }
                        TextButton(onClick = { switchTo(DesktopAuthMode.Register) }, enabled = enabled) { Text("Create an account") }
                    }
                    DesktopAuthMode.Register -> {
                        Field("Name", name, enabled)
                        Field("Email", email, enabled)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Field("Dial code", dialCode, enabled, Modifier.width(110.dp))
                            Field("Phone", phone, enabled)
                        }
                        Field("Password", password, enabled, secret = true)
                        // Name, email and password are required; the phone is optional and is sent
                        // as its digits along with the dial code state.
                        Button(onClick = {
                            val missing = if (name.value.isBlank() || email.value.isBlank() || password.value.isEmpty()) {
                                "Enter your name, email and password"
                            } else null
                            submit(missing) {
                                createAccount(onLoggedIn, name.value.trim(), email.value.trim(), phoneNational, password, dialCode, busy, error)
                            }
                        }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("Create account") }
                        TextButton(onClick = { switchTo(DesktopAuthMode.SignIn) }, enabled = enabled) { Text("I have an account") }
                    }
                    DesktopAuthMode.Forgot -> {
                        Field("Email", email, enabled)
                        Button(onClick = {
                            submit(if (email.value.isBlank()) "Enter your email" else null) {
                                // sendResetCode gets the mode, code and password states so that on
                                // success it can switch to Reset and empty the code and password.
                                sendResetCode(email.value.trim(), busy, resetInfo, resetOtp, password, mode, error)
                            }
                        }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("Send reset code") }
                        TextButton(onClick = { switchTo(DesktopAuthMode.SignIn) }, enabled = enabled) { Text("Back to sign in") }
                    }
                    DesktopAuthMode.Reset -> {
                        resetInfo.value?.let { InfoText(it) }
                        Field("Reset code", resetOtp, enabled)
                        Field("New password", password, enabled, secret = true)
                        Button(onClick = {
                            submit(if (resetOtp.value.isBlank() || password.value.isEmpty()) "Enter the code and a new password" else null) {
                                // Reuses the email typed on the forgot form, since both modes
                                // share the email state.
                                submitPasswordReset(email.value.trim(), resetOtp, password, busy, mode, resetInfo, error)
                            }
                        }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("Reset password") }
                        // Returns to the forgot form, where the email is still filled in.
                        TextButton(onClick = { switchTo(DesktopAuthMode.Forgot) }, enabled = enabled) { Text("Send another code") }
                    }
                    DesktopAuthMode.WhatsAppPhone -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Field("Dial code", dialCode, enabled, Modifier.width(110.dp))
                            Field("Phone", phone, enabled)
                        }
                        Button(onClick = {
                            submit(if (phoneNational.isEmpty()) "Enter your phone number" else null) {
                                sendWhatsAppLoginCode(phoneNational, dialCode, busy, waInfo, waOtp, waResendSeconds, mode, error)
                            }
                        }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("Send code") }
                        TextButton(onClick = { switchTo(DesktopAuthMode.SignIn) }, enabled = enabled) { Text("Sign in with email") }
                    }
                    DesktopAuthMode.WhatsAppOtp -> {
                        waInfo.value?.let { InfoText(it) }
                        Field("Code", waOtp, enabled)
                        Button(onClick = {
                            submit(if (waOtp.value.isBlank()) "Enter the code" else null) {
                                // Uses the phone and dial code kept from the WhatsApp phone form.
                                verifyWhatsAppOtp(phoneNational, dialCode, waOtp, busy, error, onLoggedIn)
                            }
                        }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("Verify and sign in") }
                        TextButton(
                            onClick = {
                                submit(null) {
                                    sendWhatsAppLoginCode(phoneNational, dialCode, busy, waInfo, waOtp, waResendSeconds, mode, error)
                                }
                            },
                            enabled = enabled && waResendSeconds.value == 0,
                        ) {
                            Text(if (waResendSeconds.value > 0) "Resend in ${waResendSeconds.value}s" else "Resend code")
                        }
                        TextButton(onClick = { switchTo(DesktopAuthMode.WhatsAppPhone) }, enabled = enabled) { Text("Change number") }
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (busy.value) Text("Please wait…", color = WaslColors.TextMuted)
            }
        }
    }
}

@Composable
internal fun Field(
    label: String,
    state: MutableState<String>,
    enabled: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth(),
    secret: Boolean = false,
) {
    // The text lives in the caller's state, so one state can back fields on different forms;
    // secret only hides the characters on screen.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = modifier,
    )
}

@Composable
internal fun InfoText(text: String) {
    Text(text, color = WaslColors.Accent, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun AuthedShell(onSignedOut: () -> Unit) {
    // Starts at Home each time the shell enters composition, for example after signing in again.
    var route by remember { mutableStateOf(AuthedRoute.Home) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("WASL Browser", style = MaterialTheme.typography.titleLarge, color = WaslColors.Accent)
            Spacer(Modifier.width(24.dp))
            // One tab per AuthedRoute entry, labelled with the entry's name; the current route is
            // drawn in the accent colour.
            for (r in AuthedRoute.entries) {
                TextButton(onClick = { route = r }) {
                    Text(r.name, color = if (r == route) WaslColors.Accent else WaslColors.TextMuted)
                }
            }
        }
        Box(modifier = Modifier.fillMaxSize().padding(16.dp)) {
            // Settings and Profile both receive the sign-out callback, since either one can end
            // the session.
            when (route) {
                AuthedRoute.Home -> HomeScreen()
                AuthedRoute.Settings -> SettingsScreen(onSignedOut)
                AuthedRoute.Profile -> ProfileScreen(onSignedOut)
            }
        }
    }
}
