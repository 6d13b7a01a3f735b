package tv.vhx.api.analytics.models

import android.os.Bundle
import com.google.gson.annotations.SerializedName

/**
 * An event of the app, with the screen it happened on and the product, video and collection it concerns.
 */
class AnalyticsPlatformEvent(
    name: String,
    @SerializedName("screen") val screen: String? = null,
    @SerializedName("product_id") val productId: Long? = null,
    @SerializedName("video_id") val videoId: Long? = null,
    @SerializedName("collection_id") val collectionId: Long? = null
) : AnalyticsEvent(name) {

    /**
     * The event's name and the fields it has, under the names the collector gets them.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString("name", name)
        screen?.let { putString("screen", it) }
        productId?.let { putLong("product_id", it) }
        videoId?.let { putLong("video_id", it) }
        collectionId?.let { putLong("collection_id", it) }
    }
}
