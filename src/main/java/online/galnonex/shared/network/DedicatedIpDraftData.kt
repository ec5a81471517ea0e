/*
 * Wraps one nested draft object, which stays null when the response JSON has no draft key.
 */
package online.galnonex.shared.network

data class DedicatedIpDraftData(
    val draft: DedicatedIpDraftDto? = null,
)
