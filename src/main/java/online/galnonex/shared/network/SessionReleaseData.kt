/*
 * Release response; released is nullable, so it stays null when the key is absent.
 */
package online.galnonex.shared.network

data class SessionReleaseData(
    val released: Boolean? = null
)
