/*
 * Gson-mapped DRM details for a video: merchant, Widevine data and asset id.
 */
package tv.vhx.api.models.video

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class DrmInfo(
    @SerializedName("merchant") var merchant: String? = null,
    @SerializedName("widevine") var widevine: Widevine? = null,
    @SerializedName("asset_id") var assetId: String? = null
) {
    /**
     * Null when widevine or any link on the path to the license href is absent.
     */
    val license: String?
        get() {
            return widevine?.links?.license?.href
        }
}
