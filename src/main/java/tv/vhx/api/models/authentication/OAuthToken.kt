/*
 * Gson model of an OAuth token response with snake_case keys. Because every parameter has a
 * default, an absent string key stays null and an absent expires_in or created_at stays 0.
 */
package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

data class OAuthToken(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("expires_in") val expiresIn: Long = 0,
    @SerializedName("created_at") val createdAt: Long = 0
)
