package online.galnonex.shared.session

import online.galnonex.shared.network.WorkspaceDto

/**
 * Only id, name, language and timezone are required. raw holds the source DTO when one is
 * supplied.
 */
data class WorkspaceSummary(
    val id: Long,
    val name: String,
    val country: String?,
    val language: String,
    val timezone: String,
    val localStoragePath: String?,
    val proxyId: Long? = null,
    val fingerprintProfileId: Long? = null,
    val raw: WorkspaceDto? = null,
)
