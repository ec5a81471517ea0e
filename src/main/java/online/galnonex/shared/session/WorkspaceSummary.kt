/*
 * Converts a network WorkspaceDto into a WorkspaceSummary, filling a missing language with "en-US"
 * and a missing timezone with "UTC". The source DTO is kept in raw, so fields not copied across
 * stay reachable.
 */
package online.galnonex.shared.session

import online.galnonex.shared.network.WorkspaceDto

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

fun WorkspaceDto.toSummary(): WorkspaceSummary =
    WorkspaceSummary(
        id = id,
        name = name,
        country = country,
        language = language ?: "en-US",
        timezone = timezone ?: "UTC",
        localStoragePath = localStoragePath,
        proxyId = proxyId,
        fingerprintProfileId = fingerprintProfileId,
        raw = this,
    )
