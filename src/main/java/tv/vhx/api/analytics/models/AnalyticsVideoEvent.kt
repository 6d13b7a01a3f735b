package tv.vhx.api.analytics.models

import com.google.gson.annotations.SerializedName

/**
 * An event of the player about a video, with the collection and product it was played from.
 */
class AnalyticsVideoEvent(
    name: String,
    @SerializedName("video_id") val videoId: Long?
) : AnalyticsEvent(name) {
    @SerializedName("collection_id")
    var collectionId: Long? = null

    @SerializedName("product_id")
    var productId: Long? = null
}
