/*
 * Wraps a store billing backend, Amazon when the app was installed from Amazon and Google
 * otherwise, and links store receipts to the user's account on the server. Each product or
 * purchase query turns the first emission of a billingApi subject into a Single and starts the
 * store request when the caller subscribes. A buy listens on purchaseSubject through
 * onPurchaseResult, returns the next buyResultPublisher value and saves it as unsent receipt data.
 * associatePendingReceipt posts a saved or given receipt to the server and reports through
 * associateResultPublisher, while refreshUnsentReceiptData, run from onResume, retries saved
 * receipts and picks up unacknowledged purchases. All subscriptions are held in
 * compositeDisposable, which onCleared clears.
 */
package tv.vhx.billing

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import retrofit2.Response
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.subscription.ReceiptAssociationBody
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.util.Branded
import tv.vhx.util.ExceptionWithCode

class BillingViewModel : ViewModel() {

    /**
     * Error code 8 marks a failure forced by the failSubscription preference rather than a real
     * server result.
     */
    class QaForcedReceiptFailureException(message: String)
        : ExceptionWithCode(8, message)
    class PurchaseStillPendingException : Exception()
    /**
     * Uses code 5 unless given another; a missing receipt uses code 9.
     */
    class ReceiptAssociationException(
        code: Int = 5,
        message: String,
        cause: Exception? = null
    ) : ExceptionWithCode(code, message, cause)

    /**
     * Written only by buy, just before the store request is made.
     */
    var lastBillingSku: String? = null

    /**
     * Only used to turn the failSubscription preference into a readable message, matched by name
     * ignoring case.
     */
    enum class AssociationError {
        SUCCESS, PAYMENT_REQUIRED, NOT_FOUND, UNKNOWN_ERROR
    }

    // Use Google Billing by default
    val billingApi: BillingApi = if (VHXApplication.wasInstalledFromAmazon) AmazonBillingApi() else GoogleBillingApi()

    val compositeDisposable = CompositeDisposable()

    /**
     * Read fresh on each access; associatePendingReceipt sends its current value along with the
     * receipt.
     */
    val subscriptionsLiveData: LiveData<SubscriptionsBillingProducts> get() = billingApi.subscriptionsLiveData

    /**
     * Null or blank ids are dropped, so the list holds zero to three SKUs.
     */
    val subscriptionSkus = listOf(
        Branded.monthlySubscriptionId,
        Branded.yearlySubscriptionId,
        Branded.amazonParentSubscriptionId
    ).filter {
        !it.isNullOrBlank()
    }

    // Purchase == buy request
    // Observers who post buy request attempts
    val buyResultPublisher = PublishSubject.create<PurchaseResult<ReceiptData>>()
    // Emits the result of the receipt association
    private val associateResultPublisher = PublishSubject.create<Any>()

    /**
     * Built once for this instance and used in buy as the two-argument callback for the single
     * purchase result.
     */
    private val onPurchaseResult: (PurchaseResult<List<ReceiptData>>, Throwable?) -> Unit = onPurchaseResultHandler(this)

    override fun onCleared() {
        super.onCleared()
        billingApi.onDestroy()
        // clear disposes pending work, including associations still in flight, but leaves the
        // container usable.
        compositeDisposable.clear()
    }

    fun onResume(context: Context) {
        // The billing API keeps only a weak reference, so it is replaced only when the resumed
        // context differs.
        if (context != billingApi.targetContextRef.get()) {
            billingApi.targetContextRef = WeakReference(context)
        }
        billingApi.requestSubscriptions()
        refreshUnsentReceiptData()
    }

    fun onDestroy() {
        billingApi.onDestroy()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        billingApi.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * doOnSubscribe starts the store request once the caller subscribes; take(1) with
     * singleOrError yields the first emitted set, or a NoSuchElementException if the subject
     * completes empty.
     */
    fun requestInApps(inAppIds: List<String>): Single<Set<BillingProduct>> {
        return billingApi.inAppsSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .singleOrError()
            .doOnSubscribe {
                billingApi.requestInApps(inAppIds)
            }
    }

    /**
     * Shares requestPurchases with requestInAppPurchases; only the subject listened to differs.
     */
    fun requestSubscriptionPurchases(): Single<List<ReceiptData>> {
        return billingApi.subscriptionPurchasesSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .singleOrError()
            .doOnSubscribe {
                billingApi.requestPurchases()
            }
    }

    fun requestInAppPurchases(): Single<List<ReceiptData>> {
        return billingApi.inAppPurchasesSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .singleOrError()
            .doOnSubscribe {
                billingApi.requestPurchases()
            }
    }

    /**
     * When the user returns to the app it reconnects to Google Play and requests purchases.
     * This purchases response has two uses:
     * 1) The user can restore previously purchased subscriptions
     * 2) Any unfinished in-app purchases are received here
     */
    fun refreshUnsentReceiptData() {
        // A saved product id equal to Branded.productId means a subscription purchase; any other
        // value, including null, takes the in-app path.
        when (VHXApplication.preferences.unsentProductId) {
            // Subscription
            Branded.productId -> requestSubscriptionPurchases()
                .subscribeBy(
                    onError = { },
                    onSuccess = { }
                )

            // In-App
            else -> requestInAppPurchases()
                .subscribeBy(
                    onError = { },
                    onSuccess = {
                        val currentReceipt = VHXApplication.preferences.unsentReceiptData

                        // If we don't have an receiptData in shared preferences, this must have been
                        // purchased outside the app
                        when (currentReceipt?.isPending) {
                            // A saved receipt that is no longer pending needs nothing more here.
                            false -> { } // Don't do anything

                            // No saved receipt, so any unacknowledged purchase for this user came
                            // from outside the app.
                            null -> verifyPurchaseOutsideApp(it)

                            // Old pending transaction that we have saved
                            else -> {

                                // The saved receipt was pending, so it is looked up by purchase
                                // token in the fresh store results.
                                val pendingToken = VHXApplication.preferences.unsentReceiptData?.purchaseToken
                                val pendingReceiptData = it.find { receiptData ->
                                    receiptData.purchaseToken == pendingToken
                                }

                                when (pendingReceiptData?.isPending) {
                                    // The token is no longer reported, so the saved data is
                                    // dropped and the user told it was canceled.
                                    null -> {
                                        // The purchase has probably declined and is no longer in the results
                                        VHXApplication.showToast(R.string.subscription_tvod_purchase_canceled_text)
                                        VHXApplication.preferences.setUnsentReceiptData(null, null)
                                    }
                                    false -> {
                                        // The purchase has completed since it was saved, so it can
                                        // now be linked; the result is ignored.
                                        associatePendingReceipt(pendingReceiptData)
                                            .subscribe { _, _ -> }
                                            .addTo(compositeDisposable)
                                    }
                                    // Still pending: the saved receipt is kept for the next
                                    // resume.
                                    true -> { }
                                }
                            }
                        }
                    }
                )
        }.addTo(compositeDisposable)
    }

    fun buy(activity: FragmentActivity, billingProductSku: String, productId: Long): Single<PurchaseResult<ReceiptData>> {
        // An observer on purchaseSubject means an earlier buy is still waiting, so a second call
        // returns CANCELED at once without contacting the store.
        val buyRequestInProgress = billingApi.purchaseSubject.hasObservers()

        if (buyRequestInProgress) return Single.just(PurchaseResult(PurchaseResult.Type.CANCELED))

        lastBillingSku = billingProductSku

        // Subscribing before billingApi.buy puts the listener in place before the store can
        // report, and makes hasObservers true for overlapping calls.
        billingApi.purchaseSubject
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .take(1)
            .singleOrError()
            .subscribe(onPurchaseResult)
            .addTo(compositeDisposable)

        // Make the request
        billingApi.buy(activity, billingProductSku, productId)

        // doOnSuccess saves the result's receipt with productId so it survives until association
        // clears it.
        return buyResultPublisher
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .take(1)
            .singleOrError()
            .doOnSuccess {
                VHXApplication.preferences.setUnsentReceiptData(it.value, productId)
            }
    }

    /**
     * The default argument reads the saved receipt at call time.
     */
    fun associatePendingReceipt(receiptData: ReceiptData? = VHXApplication.preferences.unsentReceiptData)
            : Single<Any> {

        // Any non-empty override fails before all other checks; for example "not_found" gives
        // NOT_FOUND and an unmatched value gives UNKNOWN_ERROR.
        val failSubscription = VHXApplication.preferences.failSubscription
        if (!failSubscription.isNullOrEmpty()) {
            val forcedError = AssociationError.values().find { it.name.equals(failSubscription, ignoreCase = true) }
                ?: AssociationError.UNKNOWN_ERROR
            return Single.error(QaForcedReceiptFailureException("Forced failure: $forcedError"))
        }

        if (receiptData == null) {
            return Single.error(ReceiptAssociationException(code = 9, message = "Could not link purchase due to missing receipt"))
        }

        // A pending purchase can't be associated yet
        if (receiptData.isPending) {
            // Association is refused until the store reports the purchase as completed.
            return Single.error(PurchaseStillPendingException())
        }

        // The receipt's own product id wins; the saved one is the fallback.
        val productId = receiptData.ottProductId ?: VHXApplication.preferences.unsentProductId

        if (productId != null) {
            // The user id comes from the receipt, else from preferences, else the call fails with
            // code 5.
            val ottUserId = receiptData.ottUserId ?: VHXApplication.preferences.userId ?: run {
                return Single.error(ReceiptAssociationException(message = "User ID is null"))
            }

            val cachedProductsValues = subscriptionsLiveData.value

            // Subscriptions are posted directly as non-rentals; in-app receipts first fetch the
            // product's purchase SKUs and count as a rental when the rental SKU equals the
            // receipt's billing SKU.
            val single: Single<Response<Any>> = if (receiptData.isSubscription) {
                RestClient.publicApiService()
                    .associateReceipt(
                        ottUserId, ReceiptAssociationBody(
                            ottProductId = productId,
                            receipt = receiptData,
                            isTVODRental = false,
                            billingProducts = cachedProductsValues
                        ).toRequestBody())
            } else {
                VimeoOTTRemoteApiClient.PurchaseRemoteApiClient
                    .access(siteId = Branded.siteId.toString(), productId = productId)
                    .map { it.purchaseSkus }
                    .flatMap { skus ->
                        RestClient.publicApiService()
                            .associateReceipt(
                                ottUserId, ReceiptAssociationBody(
                                    ottProductId = productId,
                                    receipt = receiptData,
                                    isTVODRental = skus?.rentalSku == receiptData.billingSku,
                                    billingProducts = cachedProductsValues
                                ).toRequestBody())
                    }
            }

            // A non-successful HTTP response is rethrown as HttpException so it reaches onError;
            // on success access is recorded, saved data cleared and the purchase acknowledged
            // before the publisher emits.
            single.subscribeOn(Schedulers.io()).doOnSuccess { if (!it.isSuccessful) throw retrofit2.HttpException(it) }.subscribeBy(
                onError = { associateResultPublisher.onError(it) },
                onSuccess = {
                    if (receiptData.isSubscription) {
                        VHXApplication.preferences.subscriptionStatus = SubscriptionStatus.ACTIVE
                    } else {
                        // Mark video as "hasAccess" in cache.
                        PurchaseManager.setHasAccessFor(productId, true)
                    }
                    VHXApplication.preferences.setUnsentReceiptData(null, null)
                    billingApi.acknowledgePurchase(receiptData)
                    associateResultPublisher.onNext(Any())
                })
                    .addTo(compositeDisposable)
        } else {
            return Single.error(ReceiptAssociationException(message = "Product ID is null"))
        }

        // Completes with the next association event; any error is wrapped as a code 5
        // ReceiptAssociationException carrying the original when it is an Exception.
        return associateResultPublisher
            .take(1)
            .singleOrError()
            .onErrorResumeNext {
                Single.error(ReceiptAssociationException(message = "Receipt association failed", cause = it as? Exception))
            }
    }

    /**
     * Associates unacknowledged in-app purchases that belong to the current user.
     */
    private fun verifyPurchaseOutsideApp(inAppPurchases: List<ReceiptData>) {
        // Keeps only purchases the store reports as unacknowledged, with false and not null, and
        // that carry a product id.
        inAppPurchases.filter { receiptData ->
            receiptData.acknowledged == false // Google Play says we haven't
                    && receiptData.ottProductId != null // We have a product ID to associate
        }.forEach { receiptData ->
            // If purchased by another user, don't continue to send to the server
            if (receiptData.ottUserId == VHXApplication.preferences.userId) {
                // Each receipt is associated independently and its result ignored.
                associatePendingReceipt(receiptData)
                    .subscribe { _, _ -> }
                    .addTo(compositeDisposable)
            }
        }
    }
}
