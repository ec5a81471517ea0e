/*
 * Carries a user profile decoded by Gson, with every field nullable and null by default.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

/**
 * The plan name and slug fields map to snake_case JSON keys.
 */
data class UserProfileDto(
    val id: Long? = null,
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val country: String? = null,
    val role: String? = null,
    val status: String? = null,
    @SerializedName("plan_name") val planName: String? = null,
    @SerializedName("plan_slug") val planSlug: String? = null
)
