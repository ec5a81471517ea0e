/*
 * Shows the app name and version, checks for updates, offers links to account web pages and signs
 * the user out. The update check runs DesktopUpdateChecker.check on Dispatchers.IO and stores the
 * result. The when block turns that result into a message and, when a newer version exists, a
 * download button. Every link button, the download included, goes through openLink and writes to
 * one shared linkInfo notice.
 */
package online.galnonex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.galnonex.desktop.AppInfo
import online.galnonex.desktop.data.DesktopUpdateChecker
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.desktop.data.UpdateCheckResult
import online.galnonex.desktop.ui.theme.WaslColors

/** Opens a link; where no browser opens, the URL goes on the clipboard and the screen says so. */
internal fun openLink(url: String, infoState: MutableState<String?>) {
    // The branches are tried in order, so copying is attempted only when opening fails; a
    // successful open sets null and so clears any earlier notice.
    infoState.value = when {
        DesktopLinks.openUrl(url) -> null
        DesktopLinks.copyText(url) -> "Could not open a browser. The link was copied: $url"
        else -> "Could not open a browser. Open this link yourself: $url"
    }
}

@Composable
internal fun SettingsScreen(onSignedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val update = remember { mutableStateOf<UpdateCheckResult?>(null) }
    val linkInfo = remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)
        Text("${AppInfo.PRODUCT} ${AppInfo.VERSION}", color = WaslColors.Text2)
        // checking is set before launching and cleared after the result is stored, so the button
        // is disabled and reads Checking… for the whole check; an earlier result stays on screen
        // until the new one replaces it.
        Button(
            onClick = {
                checking.value = true
                scope.launch {
                    update.value = withContext(Dispatchers.IO) { DesktopUpdateChecker.check() }
                    checking.value = false
                }
            },
            enabled = !checking.value,
        ) { Text(if (checking.value) "Checking…" else "Check for updates") }
        // Before the first check the result is null and nothing is shown; UpToDate falls back to
        // the local version when the reply carries none.
        when (val u = update.value) {
            is UpdateCheckResult.UpToDate -> InfoText("You have the latest version (${u.remote.version ?: AppInfo.VERSION}).")
            is UpdateCheckResult.Available -> {
                InfoText("Version ${u.remote.version} is available.")
                u.remote.notes?.let { Text(it, color = WaslColors.Text2) }
                // A missing download URL falls back to the Windows installer link.
                Button(onClick = { openLink(u.remote.url ?: AppInfo.WINDOWS_INSTALLER_URL, linkInfo) }) { Text("Download update") }
            }
            is UpdateCheckResult.Failed -> Text(u.message, color = MaterialTheme.colorScheme.error)
            null -> {}
        }
        Text("Links", style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each label and URL pair becomes one button, and every one of them reports failures
            // through the same linkInfo state.
            for ((label, url) in listOf(
                "Account" to AppInfo.ACCOUNT_URL,
                "Billing" to AppInfo.BILLING_URL,
                "Privacy" to AppInfo.PRIVACY_URL,
                "Terms" to AppInfo.TERMS_URL,
                "Downloads" to AppInfo.DOWNLOADS_URL,
            )) {
                OutlinedButton(onClick = { openLink(url, linkInfo) }) { Text(label) }
            }
        }
        // Shown in the warning colour, because it holds text only when a link could not be opened.
        linkInfo.value?.let { Text(it, color = WaslColors.Warn) }
        // The repository is logged out before the callback switches the window to the signed-out
        // screen.
        OutlinedButton(onClick = {
            SessionRepository.logout()
            onSignedOut()
        }) { Text("Sign out") }
    }
}
