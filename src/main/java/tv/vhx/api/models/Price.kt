/*
 * Holds an amount in cents with its currency and a preformatted display string.
 */
package tv.vhx.api.models

data class Price(
        var cents: Int,
        var currency: String,
        var formatted: String
)
