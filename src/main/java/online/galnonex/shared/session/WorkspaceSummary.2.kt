package online.galnonex.shared.session

import online.galnonex.shared.network.WorkspaceDto

/**
 * Missing language and timezone default to "en-US" and "UTC"; the source DTO is kept as-is.
 */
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
        dto = this,
    )
