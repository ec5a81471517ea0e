/*
 * Packages a workspace and a state holder into a () -> Unit object; each call passes both to
 * setConfirmUpdateFingerprint.
 */
package online.galnonex.desktop.ui

import androidx.compose.runtime.MutableState
import online.galnonex.shared.network.WorkspaceDto

internal class ConfirmUpdateFingerprintAction(
    private val ws: WorkspaceDto,
    private val confirmUpdateFingerprintState: MutableState<WorkspaceDto?>,
) : () -> Unit {
    override fun invoke() = setConfirmUpdateFingerprint(confirmUpdateFingerprintState, ws)
}
