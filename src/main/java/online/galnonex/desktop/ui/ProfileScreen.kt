/*
 * Shows and edits the signed-in user's profile: it loads the profile once, lets the user change
 * the name and the phone with a dial code, verify a pending email with a code, and change the
 * password. ProfileFields holds the form state that the composable and the suspend helpers share.
 * Each helper makes its repository call on Dispatchers.IO, then writes the result or
 * SessionRepository.lastError back into the states it was given. ProfileScreen starts every
 * request through run, which raises one busy flag; that flag disables every button and field until
 * the request's block returns.
 */
package online.galnonex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.ui.theme.WaslColors
import online.galnonex.shared.network.UserProfileDto

/** The profile form's fields; the loaded profile is kept to tell which fields changed. */
internal class ProfileFields {
    /**
     * Stays null until a fetch or save succeeds; saveProfile compares the form against it, and the
     * line under the title appears only once it is set.
     */
    val loaded = mutableStateOf<UserProfileDto?>(null)
    /**
     * Seeded from the account name so the field is not empty before the fetch returns; fill later
     * overwrites it with the server's value.
     */
    val name = mutableStateOf(SessionRepository.accountName().orEmpty())
    val phone = mutableStateOf("")
    /**
     * Never filled from the profile, so it holds only what the user typed; a non-blank value
     * forces the phone to be sent on save.
     */
    val dialCode = mutableStateOf("")
    val info = mutableStateOf<String?>(null)
    val error = mutableStateOf<String?>(null)

    /**
     * Makes the profile the new baseline and resets the name and phone fields to it; the dial
     * code, info and error are left as they are.
     */
    fun fill(profile: UserProfileDto) {
        loaded.value = profile
        name.value = profile.name.orEmpty()
        phone.value = profile.phone.orEmpty()
    }
}

internal suspend fun loadProfile(fields: ProfileFields) {
    val profile = withContext(Dispatchers.IO) { SessionRepository.fetchProfile() }
    // A failed fetch leaves the form as it was, keeping the seeded name, and shows the
    // repository's last error.
    if (profile != null) fields.fill(profile) else fields.error.value = SessionRepository.lastError
}

/** Sends only the fields that changed, so an unchanged form gets the repository's refusal. */
internal suspend fun saveProfile(fields: ProfileFields) {
    val before = fields.loaded.value
    // Null means unchanged. With no loaded profile the baseline is the empty string, so any typed
    // name is sent. Example: loaded "Ann" and field "Ann" gives null.
    val name = fields.name.value.takeIf { it != before?.name.orEmpty() }
    // The phone also goes out whenever a dial code is typed. Example: loaded "555", field "555"
    // and dial "" give null, but dial "+44" sends "555".
    val phone = fields.phone.value.takeIf { it != before?.phone.orEmpty() || fields.dialCode.value.isNotBlank() }
    val dialCode = fields.dialCode.value.trim().takeIf { it.isNotEmpty() }
    val saved = withContext(Dispatchers.IO) { SessionRepository.updateProfile(name, phone, dialCode) }
    if (saved != null) {
        // Refilling from the server's reply makes the saved values the new baseline, so a second
        // save without edits sends no changes.
        fields.fill(saved)
        fields.error.value = null
        fields.info.value = "Profile saved"
    } else {
        fields.info.value = null
        fields.error.value = SessionRepository.lastError
    }
}

/** On success the repository signs out, and the app goes back to the signed-out screen. */
internal suspend fun changePasswordAndSignOut(
    current: String,
    new: String,
    errorState: MutableState<String?>,
    onSignedOut: () -> Unit,
) {
    val ok = withContext(Dispatchers.IO) { SessionRepository.changePassword(current, new) }
    if (ok) onSignedOut() else errorState.value = SessionRepository.lastError ?: "Could not change password"
}

internal suspend fun sendEmailCode(infoState: MutableState<String?>, errorState: MutableState<String?>) {
    val ok = withContext(Dispatchers.IO) { SessionRepository.sendVerificationOtp() }
    // Success and failure each clear the other message, so only one of the two shows.
    infoState.value = if (ok) SessionRepository.lastOtpDeliveryMessage() else null
    errorState.value = if (ok) null else SessionRepository.lastError ?: "Could not send the code"
}

internal suspend fun verifyEmailCode(code: String, pendingState: MutableState<Boolean>, errorState: MutableState<String?>) {
    // Only digits are sent, so "12 34-56" goes out as "123456".
    val ok = withContext(Dispatchers.IO) { SessionRepository.verifyEmailOtp(code.filter { it.isDigit() }) }
    // Read back from the repository whether or not the call succeeded, so the verify section hides
    // only once the repository stops reporting the account as pending.
    pendingState.value = SessionRepository.isPendingVerification
    errorState.value = if (ok) null else SessionRepository.lastError ?: "Verification failed"
}

@Composable
internal fun ProfileScreen(onSignedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    val fields = remember { ProfileFields() }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf<String?>(null) }
    // Taken from the repository when the screen is first composed; after that only verifyEmailCode
    // changes it.
    val pending = remember { mutableStateOf(SessionRepository.isPendingVerification) }
    val code = remember { mutableStateOf("") }
    val codeInfo = remember { mutableStateOf<String?>(null) }
    val codeError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Keyed on Unit, so the profile is fetched once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { loadProfile(fields) }

    // busy is set before the coroutine starts, so the controls are disabled on the next frame; it
    // is cleared after the block returns.
    fun run(block: suspend () -> Unit) {
        busy.value = true
        scope.launch {
            block()
            busy.value = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Profile", style = MaterialTheme.typography.headlineSmall)
        fields.loaded.value?.let { p ->
            Text("${p.email.orEmpty()} · plan ${p.planName ?: "—"}", color = WaslColors.Text2)
        }
        // The email verification controls appear only while the account is pending verification.
        if (pending.value) {
            Text("Verify your email", style = MaterialTheme.typography.titleMedium, color = WaslColors.Warn)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { run { sendEmailCode(codeInfo, codeError) } }, enabled = !busy.value) { Text("Send code") }
                Field("Code", code, !busy.value, Modifier.width(160.dp))
                Button(onClick = { run { verifyEmailCode(code.value, pending, codeError) } }, enabled = !busy.value) { Text("Verify") }
            }
            codeInfo.value?.let { InfoText(it) }
            codeError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        Field("Name", fields.name, !busy.value)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("Dial code", fields.dialCode, !busy.value, Modifier.width(110.dp))
            Field("Phone", fields.phone, !busy.value, Modifier.width(260.dp))
        }
        Button(onClick = { run { saveProfile(fields) } }, enabled = !busy.value) { Text("Save profile") }
        fields.info.value?.let { InfoText(it) }
        fields.error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Text("Change password", style = MaterialTheme.typography.titleMedium)
        Field("Current password", currentPassword, !busy.value, secret = true)
        Field("New password", newPassword, !busy.value, secret = true)
        Button(onClick = {
            run { changePasswordAndSignOut(currentPassword.value, newPassword.value, passwordError, onSignedOut) }
        }, enabled = !busy.value) { Text("Change password") }
        passwordError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
