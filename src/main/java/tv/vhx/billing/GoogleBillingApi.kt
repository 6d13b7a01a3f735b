/*
 * Carries out the abstract billing operations with a Play Billing Library client. Each public
 * operation is wrapped as a Request with a run action and a fail action and passed to execute. If
 * the client is ready, execute runs the request at once; otherwise it queues the request and
 * starts a connection. onBillingSetupFinished then empties the queue, running every request on
 * success or failing each one with the setup code. A disconnect drops the client and schedules
 * connect again. SkuDetails from every successful query are cached so that buy can often launch
 * without another lookup.
 */
package tv.vhx.billing

import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * Delay in milliseconds before connect is retried after the service disconnects, so 2000 is two
 * seconds.
 */
private const val RETRY_INTERVAL: Long = 2000

/**
 * Google Play's billing through the Play Billing Library. Requests wait for the connection to the
 * Play Store; when it cannot be had they fail with its response code. A lost connection is tried
 * again every [RETRY_INTERVAL] ms.
 */
class GoogleBillingApi : BillingApi(), PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * A deferred call. run receives a ready client, and fail receives the setup response code when
     * no connection could be made.
     */
    private class Request(val run: (BillingClient) -> Unit, val fail: (Int) -> Unit)

    /**
     * Null until connect builds a client, and null again after a failed setup, a disconnect or
     * onDestroy.
     */
    private var billingClient: BillingClient? = null
    /**
     * True from startConnection until setup finishes or the service disconnects, so connect does
     * not build a second client in between.
     */
    private var connecting = false
    /**
     * Requests queued by execute while no ready client exists. onBillingSetupFinished empties it
     * in order, and onDestroy drops it without calling the fail actions.
     */
    private val pendingRequests = mutableListOf<Request>()
    /**
     * Maps each SKU to its details from earlier queries. onDestroy leaves it intact, and a new
     * query for the same SKU replaces the entry.
     */
    private val skuDetails = mutableMapOf<String, SkuDetails>()
    /**
     * One shared instance, so that removeCallbacks can cancel a retry that is still scheduled.
     */
    private val reconnect = Runnable { connect() }

    override fun requestSubscriptions() {
        // If the branding has neither subscription SKU set, no query is made and nothing is
        // posted.
        val skus = subscriptionSkus.takeIf { it.isNotEmpty() } ?: return
        execute(Request({ client ->
            client.querySkuDetailsAsync(skuParams(BillingClient.SkuType.SUBS, skus)) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    val products = details.orEmpty().onEach { skuDetails[it.sku] = it }.map { it.toBillingProduct() }
                    // A SKU the store did not return leaves its slot null. For example, when only
                    // the monthly SKU comes back, yearly is null.
                    subscriptionsMutableLiveData.postValue(SubscriptionsBillingProducts(
                        monthly = products.find { it.id == Branded.monthlySubscriptionId },
                        yearly = products.find { it.id == Branded.yearlySubscriptionId }
                    ))
                } else {
                    // A store error is only logged. The live data keeps its previous value.
                    onSubscriptionsFetchFailed(result.responseCode)
                }
            }
        }, ::onSubscriptionsFetchFailed))
    }

    override fun requestInApps(skus: List<String>) {
        execute(Request({ client ->
            if (skus.isEmpty()) {
                // An empty SKU list is answered with an empty set without a query, but still only
                // once a client is ready.
                inAppsSubject.onNext(emptySet())
                return@Request
            }
            client.querySkuDetailsAsync(skuParams(BillingClient.SkuType.INAPP, skus)) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    inAppsSubject.onNext(details.orEmpty().onEach { skuDetails[it.sku] = it }.map { it.toBillingProduct() }.toSet())
                } else {
                    // Errors the current subject and replaces it, so callers must subscribe again
                    // to get later answers.
                    onInAppsFetchFailed(result.responseCode)
                }
            }
        }, ::onInAppsFetchFailed))
    }

    override fun requestPurchases() {
        // Subscriptions are queried first, and in-app products only after that succeeds. Neither
        // subject emits unless both queries succeed, and either failure errors both subjects.
        execute(Request({ client ->
            client.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsResult, subscriptions ->
                if (subsResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    onPurchasesFetchFailed(subsResult.responseCode)
                    return@queryPurchasesAsync
                }
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inAppResult, inApps ->
                    if (inAppResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        onPurchasesFetchFailed(inAppResult.responseCode)
                    } else {
                        subscriptionPurchasesSubject.onNext(subscriptions.map { it.toReceiptData() })
                        inAppPurchasesSubject.onNext(inApps.map { it.toReceiptData() })
                    }
                }
            }
        }, ::onPurchasesFetchFailed))
    }

    override fun buy(activity: FragmentActivity, sku: String, productId: Long) {
        // Failures before the flow starts emit a plain ERROR result with no receipts; they do not
        // end purchaseSubject.
        val failed = { _: Int -> purchaseSubject.onNext(PurchaseResult(PurchaseResult.Type.ERROR)) }
        execute(Request({ client ->
            val launch = { details: SkuDetails ->
                val params = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .setObfuscatedProfileId(productId.toString())
                VHXApplication.preferences.userId?.let { params.setObfuscatedAccountId(it) }
                val result = client.launchBillingFlow(activity, params.build())
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    // A refused launch is reported as an update with no purchases. USER_CANCELED
                    // therefore becomes CANCELED, and any other code becomes ERROR.
                    onPurchasesUpdated(result, null)
                }
            }
            skuDetails[sku]?.let(launch) ?: run {
                // The type is chosen from the branding's subscription SKUs; any other SKU is
                // queried as an in-app product.
                val type = if (sku in subscriptionSkus) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
                client.querySkuDetailsAsync(skuParams(type, listOf(sku))) { result, details ->
                    val found = details?.find { it.sku == sku }
                    // An OK answer that does not contain this SKU still counts as a failure.
                    if (result.responseCode == BillingClient.BillingResponseCode.OK && found != null) {
                        skuDetails[sku] = found
                        launch(found)
                    } else {
                        failed(result.responseCode)
                    }
                }
            }
        }, failed))
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val receipts = purchases.orEmpty().map { it.toReceiptData() }
        purchaseSubject.onNext(when (result.responseCode) {
            // OK with any pending receipt gives PENDING, otherwise SUCCESS. For example, one
            // pending purchase among two completed ones yields PENDING, carrying all three
            // receipts.
            BillingClient.BillingResponseCode.OK -> PurchaseResult(
                if (receipts.any { it.isPending }) PurchaseResult.Type.PENDING else PurchaseResult.Type.SUCCESS, receipts)
            BillingClient.BillingResponseCode.USER_CANCELED -> PurchaseResult(PurchaseResult.Type.CANCELED)
            else -> PurchaseResult(PurchaseResult.Type.ERROR)
        })
    }

    override fun acknowledgePurchase(receiptData: ReceiptData) {
        // Skips pending receipts and receipts already acknowledged. A null acknowledged flag still
        // goes ahead.
        if (receiptData.isPending || receiptData.acknowledged == true) return
        // The acknowledge result and any connection failure are both ignored.
        execute(Request({ client ->
            client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(receiptData.purchaseToken).build()
            ) { }
        }, { }))
    }

    override fun onDestroy() {
        // Cancels a scheduled retry so that a destroyed instance does not reconnect.
        VHXApplication.uiHandler.removeCallbacks(reconnect)
        pendingRequests.clear()
        billingClient?.endConnection()
        billingClient = null
        connecting = false
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        connecting = false
        // The queue is copied and cleared first, so each queued request runs or fails exactly once
        // for this setup.
        val requests = pendingRequests.toList()
        pendingRequests.clear()
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient?.let { client -> requests.forEach { it.run(client) } }
        } else {
            // Dropping the client lets the next execute build a new one. No retry is scheduled
            // after a failed setup.
            billingClient = null
            requests.forEach { it.fail(result.responseCode) }
        }
    }

    override fun onBillingServiceDisconnected() {
        connecting = false
        billingClient = null
        // Removing any earlier retry keeps only one scheduled. Queued requests wait for the next
        // successful setup.
        VHXApplication.uiHandler.removeCallbacks(reconnect)
        VHXApplication.uiHandler.postDelayed(reconnect, RETRY_INTERVAL)
    }

    /** Runs the request once connected to the Play Store, after the caller has subscribed to its answer. */
    private fun execute(request: Request) {
        // The readiness check and the queueing happen on the UI handler, which is also where the
        // reconnect retry runs.
        VHXApplication.uiHandler.post {
            val client = billingClient
            if (client != null && client.isReady) {
                request.run(client)
            } else {
                pendingRequests.add(request)
                connect()
            }
        }
    }

    private fun connect() {
        // Returns while a connection is in progress or already ready, so many queued requests
        // start only one connection.
        if (connecting || billingClient?.isReady == true) return
        connecting = true
        // If the target context has been collected, the application's context is used instead; the
        // builder receives an application context in both cases.
        val context = targetContextRef.get() ?: VHXApplication.context
        billingClient = BillingClient.newBuilder(context.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
            .also { it.startConnection(this) }
    }

    private fun skuParams(type: String, skus: List<String>) =
        SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build()

    private fun SkuDetails.toBillingProduct() = BillingProduct(id = sku, price = price, currencyCode = priceCurrencyCode)

    /**
     * isSubscription is true when any of the purchase's SKUs is a branding subscription SKU.
     * billingSku is the first SKU, or an empty string if there is none. ottProductId reads back
     * the product id that buy set as the profile id, and is null when that value is missing or not
     * numeric.
     */
    private fun Purchase.toReceiptData() = ReceiptData(
        purchaseToken = purchaseToken,
        isPending = purchaseState == Purchase.PurchaseState.PENDING,
        isSubscription = skus.any { it in subscriptionSkus },
        billingSku = skus.firstOrNull() ?: "",
        acknowledged = isAcknowledged,
        ottProductId = accountIdentifiers?.obfuscatedProfileId?.toLongOrNull(),
        ottUserId = accountIdentifiers?.obfuscatedAccountId
    )
}
