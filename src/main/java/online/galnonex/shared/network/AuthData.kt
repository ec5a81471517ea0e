/*
 * Holds the data part of an authentication response, mapping snake_case JSON keys onto Kotlin
 * properties through Gson annotations.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, and user stays an untyped map of values.
 */
data class AuthData(
    val user: Map<String, Any?>? = null,
    val tokens: Tokens? = null,
    @SerializedName("requires_verification") val requiresVerification: Boolean? = null,
    @SerializedName("requires_2fa") val requires2fa: Boolean? = null,
    @SerializedName("challenge_token") val challengeToken: String? = null,
    @SerializedName("new_device") val newDevice: Boolean? = null,
    val verification: VerificationPayload? = null,
)
