package tv.vhx.billing

import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Under Robolectric there is no Play Store: the store answers unavailable and nothing is bought.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleBillingApiTest {

    private val billingApi = GoogleBillingApi()

    @Test
    fun inAppPricesFailWithoutTheStore() {
        val inApps = billingApi.inAppsSubject.test()

        billingApi.requestInApps(listOf("the_long_road_buy", "the_long_road_rent"))
        ShadowLooper.idleMainLooper()

        inApps.assertNoValues()
        assertEquals("Fetch inapp failed with response code: 3", inApps.errors().single().message)
    }

    @Test
    fun buyingWithoutTheStoreIsNoPurchase() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val purchases = billingApi.purchaseSubject.test()

        billingApi.buy(activity, "vhx_demo_monthly", 1)
        ShadowLooper.idleMainLooper()

        purchases.assertValue(PurchaseResult(PurchaseResult.Type.ERROR))
    }
}
