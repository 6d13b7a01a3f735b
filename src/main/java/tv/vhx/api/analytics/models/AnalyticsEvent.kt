package tv.vhx.api.analytics.models

import com.google.gson.annotations.SerializedName
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/**
 * An event for the analytics integrations, one the app reports ([AnalyticsPlatformEvent]) or one the
 * player reports ([AnalyticsVideoEvent]), with the session, platform, site, customer and device it comes from.
 */
sealed class AnalyticsEvent(
    @SerializedName("name") val name: String
) {
    @SerializedName("timestamp")
    val timestamp: Long = System.currentTimeMillis()

    @SerializedName("session_id")
    val sessionId: String = AnalyticsClient.sessionId

    @SerializedName("platform")
    val platform: String = AnalyticsClient.deviceType

    @SerializedName("platform_id")
    val platformId: String = AnalyticsClient.platformId

    @SerializedName("user_id")
    val userId: String? = VHXApplication.preferences.userId

    @SerializedName("site_id")
    var siteId: Long? = null

    @SerializedName("user_email")
    var userEmail: String? = null

    @SerializedName("device_id")
    var deviceId: String? = null

    @SerializedName("platform_version")
    var platformVersion: String? = null

    companion object {
        /**
         * The event of a map the player reports: a video event when it names a video, or null without a name.
         */
        fun fromMap(map: Map<String, Any?>): AnalyticsEvent? {
            val name = map["name"] as? String ?: return null
            val videoId = (map["video_id"] as? Number)?.toLong() ?: return AnalyticsPlatformEvent(name)
            return AnalyticsVideoEvent(name, videoId)
        }
    }
}
