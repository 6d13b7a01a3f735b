package tv.vhx.billing

/**
 * Passes the store's answer to a buy request on to [BillingViewModel.buyResultPublisher], with the
 * receipt of the SKU that was bought.
 */
fun onPurchaseResultHandler(billingViewModel: BillingViewModel): (PurchaseResult<List<ReceiptData>>, Throwable?) -> Unit =
    { result, error ->
        billingViewModel.buyResultPublisher.onNext(
            if (error != null) {
                PurchaseResult(PurchaseResult.Type.ERROR)
            } else {
                PurchaseResult(
                    result.type,
                    result.value?.find { it.billingSku == billingViewModel.lastBillingSku } ?: result.value?.firstOrNull()
                )
            }
        )
    }
