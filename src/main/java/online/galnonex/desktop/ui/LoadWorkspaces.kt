/*
 * Suspending wrapper returning SessionRepository.listWorkspaces results as they come.
 */
package online.galnonex.desktop.ui

import online.galnonex.desktop.data.SessionRepository
import online.galnonex.shared.network.WorkspaceDto

internal suspend fun loadWorkspaces(): List<WorkspaceDto> = SessionRepository.listWorkspaces()
