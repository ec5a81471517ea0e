/*
 * Packages a workspace and a state holder into a () -> Unit object; each call passes both to
 * setConfirmClearCache.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import online.galnonex.shared.network.WorkspaceDto

internal class ConfirmClearCacheAction(
    private val ws: WorkspaceDto,
    private val confirmClearCacheState: MutableState<WorkspaceDto?>,
) : () -> Unit {
    override fun invoke() = setConfirmClearCache(confirmClearCacheState, ws)
}
