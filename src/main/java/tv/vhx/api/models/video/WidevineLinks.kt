/*
 * Holds the optional Widevine license link, null unless the license key is present.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

data class WidevineLinks(
        @SerializedName("license")
        var license: Link? = null
)
