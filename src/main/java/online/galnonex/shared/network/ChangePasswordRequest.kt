/*
 * Gson maps the two fields to the keys current_password and new_password; both default to empty
 * strings.
 */
package online.galnonex.shared.network

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("current_password") val currentPassword: String = "",
    @SerializedName("new_password") val newPassword: String = "",
)
