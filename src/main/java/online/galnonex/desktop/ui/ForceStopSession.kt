/*
 * Stops a workspace's local session through the coordinator, passing only its id.
 */
package online.galnonex.desktop.ui

import online.galnonex.desktop.session.WorkspaceSessionCoordinator
import online.galnonex.shared.network.WorkspaceDto

internal suspend fun forceStopSession(ws: WorkspaceDto) {
    WorkspaceSessionCoordinator.forceStopLocal(ws.id)
}
