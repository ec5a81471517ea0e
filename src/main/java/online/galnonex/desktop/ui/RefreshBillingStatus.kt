/*
 * Suspending wrapper returning whatever SessionRepository.refreshBilling returns.
 */
package online.galnonex.desktop.ui

import online.galnonex.desktop.data.SessionRepository

internal suspend fun refreshBillingStatus() = SessionRepository.refreshBilling()
