/*
 * Captures a workspace, a coroutine scope and six state holders (busy id, busy phase, status line,
 * message, error flag, running tick) in a () -> Unit object. Each call forwards them to
 * forceStopWorkspace.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.galnonex.shared.network.WorkspaceDto

internal class ForceStopAction(
    private val ws: WorkspaceDto,
    private val scope: CoroutineScope,
    private val busyIdState: MutableState<Long?>,
    private val busyPhaseState: MutableState<RowPhase?>,
    private val statusLineState: MutableState<String?>,
    private val messageIsErrorState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val runningTickState: MutableState<Int>,
) : () -> Unit {
    /**
     * Named arguments matter here: statusLineState and messageState are both
     * MutableState<String?>, so a positional swap would still compile.
     */
    override fun invoke() = forceStopWorkspace(
        scope = scope,
        busyIdState = busyIdState,
        busyPhaseState = busyPhaseState,
        statusLineState = statusLineState,
        messageIsErrorState = messageIsErrorState,
        messageState = messageState,
        runningTickState = runningTickState,
        ws = ws,
    )
}
