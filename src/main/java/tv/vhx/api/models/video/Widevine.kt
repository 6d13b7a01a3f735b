/*
 * Wraps the Widevine links object that Gson reads from the _links key.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

data class Widevine(
    @SerializedName("_links")
    var links: WidevineLinks? = null
)
