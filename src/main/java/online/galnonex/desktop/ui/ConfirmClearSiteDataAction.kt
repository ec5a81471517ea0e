/*
 * Packages a workspace and a state holder into a () -> Unit object; each call passes both to
 * setConfirmClearSiteData.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import online.galnonex.shared.network.WorkspaceDto

internal class ConfirmClearSiteDataAction(
    private val ws: WorkspaceDto,
    private val confirmClearSiteDataState: MutableState<WorkspaceDto?>,
) : () -> Unit {
    override fun invoke() = setConfirmClearSiteData(confirmClearSiteDataState, ws)
}
