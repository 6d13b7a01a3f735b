/*
 * Purchase-type string constants; NONE is the text "null", not a null reference.
 */
package tv.vhx.api.models

abstract class PurchaseTypes {
    companion object {
        const val NONE = "null"
        const val SUBSCRIPTION = "subscription"
        const val PURCHASE = "purchase"
        const val PACKAGE = "package"
        const val RENTAL = "rental"
    }
}
