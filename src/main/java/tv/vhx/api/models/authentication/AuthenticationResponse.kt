package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/**
 * A signed-in customer, with the authorization [code] to trade for an [OAuthToken].
 */
data class AuthenticationResponse(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("code") val code: String? = null
)
