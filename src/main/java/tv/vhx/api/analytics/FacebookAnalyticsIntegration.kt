/*
 * Turns platform analytics events into Facebook app events and sends them through the SDK logger.
 * parsePlatformEvent picks a content type from the inherited in-app type and needs a last tapped
 * product. It maps a few event names to checkout, purchase or registration events, while video
 * events yield nothing. track then dispatches each parsed event by its type to logEvent or
 * logPurchase. The logger is created lazily and used only while tracking is enabled.
 */
package tv.vhx.api.analytics

import android.content.Context
import android.os.Bundle
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.asInt
import tv.vhx.ui.subscription.utils.getPriceValue

const val CONTENT_TYPE_SUBSCRIPTION = "subscription"
const val CONTENT_TYPE_PURCHASE = "purchase"
const val CONTENT_TYPE_RENTAL = "rental"

const val REGISTRATION_METHOD_PURCHASE = "purchase"

const val PARAMETER_NAME = "name"

internal class FacebookAnalyticsIntegration(
    context: Context,
    private val appPackage: String
) : AnalyticsIntegration<FacebookEvent>() {

    private val applicationContext = context.applicationContext
    /**
     * The getter returns null whenever tracking is disabled, which turns every logging call in
     * track into a no-op; otherwise it builds the logger on first use and reuses it.
     */
    private var facebookLogger: AppEventsLogger? = null
        get() = if (!isTrackingEnabled) null else field ?: AppEventsLogger.newLogger(applicationContext).also { field = it }

    /**
     * A CUSTOM event is logged by track under the string stored at PARAMETER_NAME in this bundle.
     */
    private fun AnalyticsPlatformEvent.toFacebookCustomEvent(): FacebookEvent {
        return FacebookEvent(
            type = FacebookEvent.Type.CUSTOM,
            bundle = toBundle()
        )
    }

    override fun parseVideoEvent(videoEvent: AnalyticsVideoEvent): List<FacebookEvent> {
        return emptyList()
    }

    override fun parsePlatformEvent(platformEvent: AnalyticsPlatformEvent): List<FacebookEvent> {
        // Any in-app type other than PURCHASE or RENTAL falls back to the subscription content
        // type.
        val contentType = when (inAppType) {
            InAppType.PURCHASE -> CONTENT_TYPE_PURCHASE
            InAppType.RENTAL -> CONTENT_TYPE_RENTAL
            else -> CONTENT_TYPE_SUBSCRIPTION
        }
        // With no last tapped product nothing is returned, including for ACCOUNT_CREATED, even
        // though the registration event does not use the product.
        val product = lastTappedInApp ?: return emptyList()
        // Unmatched names, or a purchase event dropped for lacking a currency, give null, so the
        // list holds zero or one event.
        return listOfNotNull(
            when (platformEvent.name) {
                PlatformEventType.SUBSCRIBE_TAPPED.value, PlatformEventType.PURCHASE_SELECTED.value -> buildInitiatedCheckoutEvent(product, contentType)
                PlatformEventType.CONVERSION.value, PlatformEventType.PURCHASE_COMPLETED.value -> buildPurchaseEvent(product, contentType)
                PlatformEventType.ACCOUNT_CREATED.value -> buildCompletedRegistrationEvent()
                else -> null
            }
        )
    }

    override fun track(parsedEvents: List<FacebookEvent>) {
        parsedEvents.forEach { event ->
            when (event.type) {
                FacebookEvent.Type.COMPLETED_REGISTRATION -> {
                    facebookLogger?.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, event.bundle)
                }
                FacebookEvent.Type.INITIATED_CHECKOUT -> {
                    // A checkout event with no price is never logged.
                    event.priceValue?.also {
                        facebookLogger?.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, it, event.bundle)
                    }
                }
                FacebookEvent.Type.PURCHASE -> {
                    // A purchase with no price is skipped; the Double price is wrapped in a
                    // BigDecimal for logPurchase.
                    event.priceValue?.also { valueToSum ->
                        facebookLogger?.logPurchase(BigDecimal(valueToSum), event.currency, event.bundle)
                    }
                }
                else -> event.bundle.getString(PARAMETER_NAME)?.also {
                    // A custom event whose bundle has no name string is not logged.
                    facebookLogger?.logEvent(it, event.bundle)
                }
            }
        }
    }

    override fun reset() {
        // This clears only user data held by the SDK; the cached logger stays in place.
        AppEventsLogger.clearUserData()
    }

    /**
     * The bundle marks one item with payment info available; the currency string is copied even
     * when the product has none.
     */
    private fun buildInitiatedCheckoutEvent(product: BillingProduct, contentType: String): FacebookEvent {
        return FacebookEvent(
            type = FacebookEvent.Type.INITIATED_CHECKOUT,
            priceValue = product.getPriceValue(),
            bundle = Bundle().apply {
                putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType)
                putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, appPackage)
                putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1)
                putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, true.asInt())
                putString(AppEventsConstants.EVENT_PARAM_CURRENCY, product.currencyCode)
            }
        )
    }

    private fun buildCompletedRegistrationEvent(): FacebookEvent {
        return FacebookEvent(
            type = FacebookEvent.Type.COMPLETED_REGISTRATION,
            bundle = Bundle().apply {
                putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, REGISTRATION_METHOD_PURCHASE)
            }
        )
    }

    /**
     * This returns null when the product has no currency code, because Currency.getInstance needs
     * one, so conversions for such products are skipped.
     */
    private fun buildPurchaseEvent(product: BillingProduct, contentType: String): FacebookEvent? {
        return product.takeIf { it.currencyCode != null }?.let { productDetails ->
            FacebookEvent(
                type = FacebookEvent.Type.PURCHASE,
                priceValue = productDetails.getPriceValue(),
                currency = Currency.getInstance(productDetails.currencyCode),
                bundle = Bundle().apply {
                    putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType)
                    putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, appPackage)
                    putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1)
                }
            )
        }
    }
}
