/*
 * Gson model of a customer returned together with an OAuth token under the oauth key. Any absent
 * field stays null.
 */
package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.authentication.OAuthToken

data class CustomerWithOAuth(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("oauth") val oauth: OAuthToken? = null
)
