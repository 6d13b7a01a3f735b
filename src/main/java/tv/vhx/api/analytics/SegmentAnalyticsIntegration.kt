/*
 * Sends the app's platform events to Segment through one Analytics client. The client is built
 * with the given write key and flushes every frequency seconds. initialize opts out when tracking
 * is off, and it identifies the stored userId only when sendUserId is true. identify adds email
 * and name traits under the same rule, and reset clears Segment's identity. Video events are
 * dropped. Each platform event is tracked under its name, with every key of its bundle copied into
 * Segment properties.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import java.util.concurrent.TimeUnit
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * Segment, with the site's write key: the app's events, sent every [frequency] seconds, under the
 * customer's id when [sendUserId] allows it and anonymously otherwise.
 */
internal class SegmentAnalyticsIntegration(
    context: Context,
    writeKey: String,
    private val userId: String?,
    frequency: Int,
    private val sendUserId: Boolean
) : AnalyticsIntegration<AnalyticsPlatformEvent>() {

    private val analytics = Analytics.Builder(context.applicationContext, writeKey)
        .flushInterval(frequency.toLong(), TimeUnit.SECONDS)
        .build()

    /**
     * Read live from the client's traits on each access; nothing is cached here.
     */
    val anonymousId: String?
        get() = analytics.analyticsContext.traits().anonymousId()

    override fun initialize() {
        analytics.optOut(!isTrackingEnabled)
        // A null userId, or sendUserId false, skips identification and leaves the events
        // anonymous.
        userId?.takeIf { sendUserId }?.let { analytics.identify(it) }
    }

    override fun identify(uid: String, email: String?, name: String?) {
        if (sendUserId) {
            analytics.identify(uid, Traits().putEmail(email).putName(name), null)
        }
    }

    override fun reset() {
        analytics.reset()
    }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<AnalyticsPlatformEvent> {
        return emptyList()
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<AnalyticsPlatformEvent> {
        return listOf(platformEvent)
    }

    override fun track(parsedEvents: List<AnalyticsPlatformEvent>) {
        parsedEvents.forEach { event ->
            val bundle = event.toBundle()
            analytics.track(event.name, Properties().apply {
                bundle.keySet().forEach { putValue(it, bundle.get(it)) }
            })
        }
    }
}
