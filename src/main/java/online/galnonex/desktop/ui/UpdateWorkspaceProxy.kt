/*
 * Re-reads the workspace list on the IO dispatcher and patches the edited workspace with the
 * locally saved proxy. It then publishes the list and sets a success message. Any exception goes
 * to the error branch; if the fetch fails, workspacesState is not touched.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.galnonex.desktop.data.SessionRepository
import online.galnonex.shared.network.WorkspaceDto

internal suspend fun updateWorkspaceProxy(
    ws: WorkspaceDto,
    saved: SavedWorkspaceProxy,
    workspacesState: MutableState<List<WorkspaceDto>?>,
    messageIsErrorState: MutableState<Boolean>,
    messageState: MutableState<String?>,
) {
    try {
        val fresh = withContext(Dispatchers.IO) { SessionRepository.listWorkspaces() }
        setWorkspaces(
            workspacesState,
            fresh.map { item ->
                // Fill in the locally saved proxy when the server copy has no proxy host
                if (item.id == ws.id && item.proxyHost.isNullOrBlank()) {
                    // Example: the server copy has a blank host and the saved proxy has a host,
                    // port and protocol. All three are copied in, and the protocol becomes
                    // proxyType.
                    item.copy(proxyHost = saved.host, proxyPort = saved.port, proxyType = saved.protocol)
                } else {
                    item
                }
            },
        )
        setMessageIsError(messageIsErrorState, false)
        setMessage(messageState, "Proxy updated for ${ws.name}")
    } catch (e: Exception) {
        setMessageIsError(messageIsErrorState, true)
        // The error flag is set before the text, so the message shows as an error.
        setMessage(messageState, UserFacingErrors.fromThrowable(e))
    }
}
