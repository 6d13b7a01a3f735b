/*
 * Holds a single Facebook event's type, optional price and currency, and parameter bundle for
 * tracking.
 */
package tv.vhx.api.analytics

import android.os.Bundle
import java.util.Currency

internal class FacebookEvent(
    val type: Type,
    val priceValue: Double? = null,
    val currency: Currency? = null,
    val bundle: Bundle
) {
    internal enum class Type {
        INITIATED_CHECKOUT,
        COMPLETED_REGISTRATION,
        PURCHASE,
        CUSTOM
    }
}
