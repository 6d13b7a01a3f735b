package tv.vhx.billing

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.lang.ref.WeakReference
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.Branded

/**
 * Each message takes the store's response code, so the logged error tells failures apart.
 */
private const val EXCEPTION_FETCH_SUBSCRIPTION = "Fetch subscription failed with response code: %d"

private const val EXCEPTION_FETCH_INAPP = "Fetch inapp failed with response code: %d"

private const val EXCEPTION_FETCH_PURCHASES_FAILED = "Fetch purchases failed with response code: %d"

/**
 * A store's billing: the product's subscriptions and the in-app products (TVOD buy and rent) with
 * their prices, the customer's purchases, and buying. Answers come through the subjects and
 * [subscriptionsLiveData]; a failed request ends its subject with an error and a new one takes its place.
 */
abstract class BillingApi {

    protected val subscriptionsMutableLiveData = MutableLiveData<SubscriptionsBillingProducts>()
    val subscriptionsLiveData: LiveData<SubscriptionsBillingProducts> get() = subscriptionsMutableLiveData

    /**
     * Weak, so billing never keeps an activity alive. It starts empty, and callers fall back to
     * another context while it is unset.
     */
    var targetContextRef: WeakReference<Context> = WeakReference<Context>(null)

    /**
     * A subject that has received an error cannot emit again, so it is replaced after a failure.
     * Subscribers must read the property again to get answers to later requests.
     */
    var inAppsSubject: Subject<Set<BillingProduct>> = PublishSubject.create()
        private set
    var subscriptionPurchasesSubject: Subject<List<ReceiptData>> = PublishSubject.create()
        private set
    var inAppPurchasesSubject: Subject<List<ReceiptData>> = PublishSubject.create()
        private set
    val purchaseSubject: Subject<PurchaseResult<List<ReceiptData>>> = PublishSubject.create()

    /** The product's subscription SKUs of the branding. */
    protected val subscriptionSkus: List<String>
        get() = listOfNotNull(Branded.monthlySubscriptionId, Branded.yearlySubscriptionId).filter { it.isNotBlank() }

    abstract fun requestSubscriptions()

    abstract fun requestInApps(skus: List<String>)

    /** The customer's subscription and in-app purchases, into [subscriptionPurchasesSubject] and [inAppPurchasesSubject]. */
    abstract fun requestPurchases()

    /** Starts the store's purchase of the SKU for the VHX product; the result comes through [purchaseSubject]. */
    abstract fun buy(activity: FragmentActivity, sku: String, productId: Long)

    abstract fun acknowledgePurchase(receiptData: ReceiptData)

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    abstract fun onDestroy()

    /**
     * Only logged. subscriptionsLiveData keeps its last value and no error reaches observers.
     */
    protected fun onSubscriptionsFetchFailed(responseCode: Int) {
        AnalyticsClient.logException(Exception(EXCEPTION_FETCH_SUBSCRIPTION.format(responseCode)))
    }

    protected fun onInAppsFetchFailed(responseCode: Int) {
        val subject = inAppsSubject
        // Replaced before the error is sent, so a subscriber that subscribes again from its error
        // handler gets the new subject.
        inAppsSubject = PublishSubject.create()
        subject.onError(Exception(EXCEPTION_FETCH_INAPP.format(responseCode)))
    }

    protected fun onPurchasesFetchFailed(responseCode: Int) {
        val error = Exception(EXCEPTION_FETCH_PURCHASES_FAILED.format(responseCode))
        val subscriptions = subscriptionPurchasesSubject
        val inApps = inAppPurchasesSubject
        // Both are replaced before either errors, and both get the same error even if only one
        // query failed.
        subscriptionPurchasesSubject = PublishSubject.create()
        inAppPurchasesSubject = PublishSubject.create()
        subscriptions.onError(error)
        inApps.onError(error)
    }
}
