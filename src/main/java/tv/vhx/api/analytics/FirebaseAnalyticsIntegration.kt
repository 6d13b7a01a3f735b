/*
 * Forwards the app's platform events to Firebase Analytics. Video events are dropped by
 * parseVideoEvent, and platform events pass through unchanged. track then logs each one under its
 * name, with toBundle as its parameters. initialize switches collection on or off from
 * isTrackingEnabled. identify sets the user id and reset clears it.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * Google Analytics for Firebase: the app's events, logged under their names.
 */
internal class FirebaseAnalyticsIntegration(context: Context) : AnalyticsIntegration<AnalyticsPlatformEvent>() {

    /**
     * Built from the application context, so the instance is not tied to the Context that was
     * passed in.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)

    override fun initialize() {
        firebaseAnalytics.setAnalyticsCollectionEnabled(isTrackingEnabled)
    }

    override fun identify(uid: String, email: String?, name: String?) {
        // Only the uid reaches Firebase; email and name are ignored here.
        firebaseAnalytics.setUserId(uid)
    }

    override fun reset() {
        firebaseAnalytics.setUserId(null)
    }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<AnalyticsPlatformEvent> {
        return emptyList()
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<AnalyticsPlatformEvent> {
        return listOf(platformEvent)
    }

    override fun track(parsedEvents: List<AnalyticsPlatformEvent>) {
        parsedEvents.forEach { firebaseAnalytics.logEvent(it.name, it.toBundle()) }
    }
}
