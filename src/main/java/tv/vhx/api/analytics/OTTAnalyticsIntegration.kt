package tv.vhx.api.analytics

import com.google.gson.annotations.SerializedName
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * The VHX OTT collector: every event of the app and of the player goes, as it is, to the API's
 * collector (POST /collector/events, {"events": [...]}).
 */
class OTTAnalyticsIntegration : AnalyticsIntegration<AnalyticsEvent>() {

    interface Api {
        @POST("collector/events")
        fun collect(@Body body: Events): Completable
    }

    class Events(@SerializedName("events") val events: List<AnalyticsEvent>)

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<AnalyticsEvent> {
        return listOf(videoEvent)
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<AnalyticsEvent> {
        return listOf(platformEvent)
    }

    override fun track(parsedEvents: List<AnalyticsEvent>) {
        // Called on the integrations' scheduler: the events go out in the order they came
        RestClient.collectorApi().collect(Events(parsedEvents))
            .onErrorComplete()
            .subscribe()
    }
}
