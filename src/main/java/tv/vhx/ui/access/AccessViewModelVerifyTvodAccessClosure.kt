/*
 * Maps a purchase-access response to a TvodAccessInfo. When access is granted it returns at once;
 * otherwise it asks the billing view model for the buy and rent SKUs and matches the results back
 * into purchase options.
 */
package tv.vhx.ui.access

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import tv.vhx.api.models.purchase.PurchaseAccessResponse
import tv.vhx.billing.BillingViewModel

class AccessViewModelVerifyTvodAccessClosure (
    private val tvodId: Long,
    private val billingViewModel: BillingViewModel,
    private val rentDurationInDays: Long?
) : Function<PurchaseAccessResponse, SingleSource<out TvodAccessInfo>> {
    override fun apply(response: PurchaseAccessResponse): SingleSource<out TvodAccessInfo> {
        // A null hasAccess is treated the same as false, so it goes down the purchase-lookup path.
        return if (response.hasAccess == true) {
            Single.just(TvodAccessInfo(tvodId, true))
        } else {
            val buySku = response.purchaseSkus?.purchaseSku
            val rentSku = response.purchaseSkus?.rentalSku
            // listOfNotNull drops absent SKUs, so an empty list is requested when neither SKU
            // exists. A SKU with no matching in-app product leaves that option null.
            billingViewModel.requestInApps(listOfNotNull(buySku, rentSku)).map { inApps ->
                val buyInApp = inApps.firstOrNull { it.id == buySku }
                val rentInApp = inApps.firstOrNull { it.id == rentSku }
                TvodAccessInfo(tvodId, false, buyInApp, rentInApp, rentDurationInDays)
            }
        }
    }
}
