package tv.vhx.billing

import androidx.fragment.app.FragmentActivity
import tv.vhx.VHXApplication

/**
 * The Amazon Appstore's billing. Amazon's IAP SDK is not to be had here, so the store is absent:
 * every request fails as unavailable and nothing is bought.
 */
class AmazonBillingApi : BillingApi() {

    override fun requestSubscriptions() {
        VHXApplication.uiHandler.post { onSubscriptionsFetchFailed(STORE_UNAVAILABLE) }
    }

    override fun requestInApps(skus: List<String>) {
        VHXApplication.uiHandler.post { onInAppsFetchFailed(STORE_UNAVAILABLE) }
    }

    override fun requestPurchases() {
        VHXApplication.uiHandler.post { onPurchasesFetchFailed(STORE_UNAVAILABLE) }
    }

    override fun buy(activity: FragmentActivity, sku: String, productId: Long) {
        VHXApplication.uiHandler.post { purchaseSubject.onNext(PurchaseResult(PurchaseResult.Type.ERROR)) }
    }

    override fun acknowledgePurchase(receiptData: ReceiptData) {}

    override fun onDestroy() {}

    private companion object {
        const val STORE_UNAVAILABLE = 3
    }
}
