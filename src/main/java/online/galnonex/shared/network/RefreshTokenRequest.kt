/*
 * Sends the refresh token under the JSON key refresh_token, empty by default.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("refresh_token") val refreshToken: String = ""
)
