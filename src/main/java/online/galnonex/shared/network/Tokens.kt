package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * Token pair returned by login, register and refresh; either may be null when the server omits it.
 */
data class Tokens(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
)
