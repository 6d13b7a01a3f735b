package tv.vhx.billing

/**
 * The end of a store purchase, with what the store gave for it.
 */
data class PurchaseResult<T>(val type: Type, val value: T? = null) {
    enum class Type {
        SUCCESS, PENDING, CANCELED, ERROR
    }
}
