package tv.vhx.api

import com.google.gson.annotations.SerializedName

/**
 * A device activation code, to be entered at [activationUrl] by the customer.
 */
data class CodeResponse(
    @SerializedName("code") val code: String? = null,
    @SerializedName("expires_in") val expiresIn: Long = 0,
    @SerializedName("activation_url") val activationUrl: String? = null
)
