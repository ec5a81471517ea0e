/*
 * Packages a workspace and a state holder into a () -> Unit object; each call passes both to
 * setConfirmRemoveHistory.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import online.galnonex.shared.network.WorkspaceDto

internal class ConfirmRemoveHistoryAction(
    private val ws: WorkspaceDto,
    private val confirmRemoveHistoryState: MutableState<WorkspaceDto?>,
) : () -> Unit {
    override fun invoke() = setConfirmRemoveHistory(confirmRemoveHistoryState, ws)
}
