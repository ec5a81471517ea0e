/*
 * Wraps a Tokens value, left null when the payload lacks tokens.
 */
package online.galnonex.shared.network

data class RefreshTokenData(val tokens: Tokens? = null)
