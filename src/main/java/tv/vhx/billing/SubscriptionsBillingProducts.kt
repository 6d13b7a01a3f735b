package tv.vhx.billing

/**
 * The product's monthly and yearly subscriptions as the store offers them.
 */
data class SubscriptionsBillingProducts(
    val monthly: BillingProduct?,
    val yearly: BillingProduct?
)
