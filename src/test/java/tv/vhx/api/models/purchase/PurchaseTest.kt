/*
 * Checks Purchase's display and expiry logic without a server. appendExpirationDateTo builds its
 * label from the app's resources and colors the expired part with a span. isExpired judges a
 * rental either by its expiry date or by the days since its last API sync.
 */
package tv.vhx.api.models.purchase

import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    @Test
    fun expirationIsAppendedFromTheAppsResources() {
        // An expiry one second in the past gives the Expired suffix after a bullet separator.
        val expired = Purchase(expiresAt = Date(System.currentTimeMillis() - 1000)).appendExpirationDateTo("Movie")
        assertEquals("Movie • Expired", expired.toString())
        val span = expired.getSpans(0, expired.length, ForegroundColorSpan::class.java).single()
        assertEquals(0xFFE53935.toInt(), span.foregroundColor)
        // Only the Expired part is colored: the span starts right after the separator.
        assertEquals("Movie • ".length, expired.getSpanStart(span))

        val available = Purchase(expiresAt = Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(50)))
        // 50 hours left shows as 2 days, so a partial day is dropped; with null text only the
        // phrase remains.
        assertEquals("Available for 2 days", available.appendExpirationDateTo(null).toString())
        // A purchase with no expiry leaves the text unchanged.
        assertEquals("Movie", Purchase().appendExpirationDateTo("Movie").toString())
    }

    @Test
    fun rentalExpiresAfterItsDateOrItsDaysSinceTheLastSync() {
        val day = TimeUnit.DAYS.toMillis(1)
        assertTrue(Purchase(purchaseType = "rental", expiresAt = Date(System.currentTimeMillis() - 1000)).isExpired())
        // A rental last synced 4 days ago is expired while one synced 2 days ago is not, so the
        // allowed gap since the last sync lies between the two.
        assertTrue(Purchase(purchaseType = "rental", lastApiSync = Date(System.currentTimeMillis() - 4 * day)).isExpired())
        assertEquals(false, Purchase(purchaseType = "rental", lastApiSync = Date(System.currentTimeMillis() - 2 * day)).isExpired())
        // A purchase that is not a rental is not expired even with an expiry at the epoch.
        assertEquals(false, Purchase(purchaseType = "purchase", expiresAt = Date(0)).isExpired())
        // 172800 seconds divide into 2 days.
        assertEquals(2L, Purchase(rentalAccessPeriodInSeconds = 2 * 86400L).rentalAccessPeriodInDays)
    }
}
