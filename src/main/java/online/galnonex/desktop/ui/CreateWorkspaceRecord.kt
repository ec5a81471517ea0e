/*
 * Suspending pass-through that hands the name, locale fields and an optional proxy id to
 * SessionRepository.createWorkspace and returns its result.
 */
package online.galnonex.desktop.ui

import online.galnonex.desktop.data.SessionRepository

internal suspend fun createWorkspaceRecord(
    name: String,
    country: String,
    language: String,
    timezone: String,
    currency: String,
    proxyId: Long?,
) = SessionRepository.createWorkspace(
    name = name,
    country = country,
    language = language,
    timezone = timezone,
    currency = currency,
    proxyId = proxyId,
)
