package tv.vhx.ui.access

/**
 * The state of the customer's subscription to the product.
 */
enum class SubscriptionStatus {
    NONE, ACTIVE, EXPIRED
}
