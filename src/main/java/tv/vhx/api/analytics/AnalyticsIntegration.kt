package tv.vhx.api.analytics

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.isEmail
import tv.vhx.util.Branded
import tv.vhx.util.SiteConfiguration

/**
 * An analytics service the app reports to: it turns the app's and the player's events into its own
 * events ([T]) and tracks them.
 */
abstract class AnalyticsIntegration<T> {

    enum class InAppType {
        PURCHASE, RENTAL, SUBSCRIPTION
    }

    /** What the product last tapped was: a subscription, or an in-app purchase or rental. */
    var inAppType: InAppType? = null

    /** The store product last tapped, the one a checkout or purchase event is about. */
    var lastTappedInApp: BillingProduct? = null

    val isTrackingEnabled: Boolean
        get() = Branded.enableAnalyticsTools

    open fun initialize() {
    }

    open fun updateSettings(siteConfiguration: SiteConfiguration) {
    }

    open fun identify(uid: String, email: String?, name: String?) {
    }

    open fun reset() {
    }

    open fun registerPushToken(token: String) {
    }

    fun sendEvent(platformEvent: PlatformEvent) {
        val event = with(platformEvent) {
            AnalyticsPlatformEvent(type.value, screen?.value, productId, videoId, collectionId)
        }
        event.siteId = Branded.siteId
        event.userEmail = VHXApplication.preferences.userEmail.takeIf { it.isEmail() }
        event.deviceId = AnalyticsClient.deviceId
        event.platformVersion = "v${VHXApplication.versionName}"
        trackAnalyticsEvent(event)
    }

    fun trackAnalyticsEvent(analyticsEvent: AnalyticsEvent) {
        track(
            when (analyticsEvent) {
                is AnalyticsPlatformEvent -> parsePlatformEvent(analyticsEvent)
                is AnalyticsVideoEvent -> parseVideoEvent(analyticsEvent)
            }
        )
    }

    fun lastTappedSubscription(subscription: BillingProduct?, screen: Screen) {
        lastTappedInApp = subscription
        inAppType = InAppType.SUBSCRIPTION
    }

    fun lastTappedInApp(inAppProduct: BillingProduct?, isPurchase: Boolean, purchaseId: Long) {
        lastTappedInApp = inAppProduct
        inAppType = if (isPurchase) InAppType.PURCHASE else InAppType.RENTAL
    }

    abstract fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<T>

    abstract fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<T>

    abstract fun track(parsedEvents: List<T>)
}
