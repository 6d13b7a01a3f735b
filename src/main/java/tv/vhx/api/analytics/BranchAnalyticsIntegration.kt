/*
 * Sends the app's platform events to Branch. Each event becomes one BranchEvent named after it,
 * with every bundle entry added as a string custom-data property, and is logged with the
 * application context. Video events produce nothing. Identity is set by uid on identify and
 * cleared by logout on reset. Tracking is switched on or off from the branding flag at initialize.
 */
package tv.vhx.api.analytics

import android.content.Context
import io.branch.referral.Branch
import io.branch.referral.util.BranchEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.util.Branded

/**
 * Branch (install attribution and deep links): the app's events, tied to Segment's anonymous id when
 * Segment is on.
 */
internal class BranchAnalyticsIntegration(
    context: Context,
    segmentAnonymousId: String?
) : AnalyticsIntegration<BranchEvent>() {

    private val applicationContext = context.applicationContext

    /**
     * branchKey!! throws if the branding defines no Branch key, so construction fails. The Segment
     * anonymous id is attached as request metadata only when one is given.
     */
    private val branch = Branch.getAutoInstance(applicationContext, Branded.branchKey!!).apply {
        segmentAnonymousId?.let { setRequestMetadata("\$segment_anonymous_id", it) }
    }

    override fun initialize() {
        branch.disableTracking(!isTrackingEnabled)
    }

    override fun identify(uid: String, email: String?, name: String?) {
        // Only the uid reaches Branch. The e-mail and name are ignored.
        branch.setIdentity(uid)
    }

    override fun reset() {
        branch.logout()
    }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<BranchEvent> {
        return emptyList()
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<BranchEvent> {
        val bundle = platformEvent.toBundle()
        return listOf(BranchEvent(platformEvent.name).apply {
            // Every value is converted to a string. A null bundle value becomes the text "null"
            // rather than throwing.
            bundle.keySet().forEach { addCustomDataProperty(it, bundle.get(it).toString()) }
        })
    }

    override fun track(parsedEvents: List<BranchEvent>) {
        parsedEvents.forEach { it.logEvent(applicationContext) }
    }

    companion object {
        /**
         * This toggles tracking on the shared Branch instance without needing an integration
         * object, and passes no key.
         */
        fun disableTracking(context: Context, disable: Boolean) {
            Branch.getAutoInstance(context.applicationContext).disableTracking(disable)
        }
    }
}
