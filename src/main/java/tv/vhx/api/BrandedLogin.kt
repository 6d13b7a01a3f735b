package tv.vhx.api

import com.google.gson.annotations.SerializedName

/**
 * Whether an account exists for an e-mail address, and whether it signs in with a password.
 */
data class BrandedLogin(
    @SerializedName("email") val email: String? = null,
    @SerializedName("exists") val exists: Boolean = false,
    @SerializedName("has_password") val hasPassword: Boolean = false
)
