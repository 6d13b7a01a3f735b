/*
 * Checks BillingViewModel against the API replacement with no store available. A buy ends in an
 * error without changing the customer's status, and a receipt the API does not verify is rejected.
 * A pending purchase fails before anything is sent, and an unsent receipt stays saved. The await
 * helper keeps the main looper running until an observer receives a value or an error.
 */
package tv.vhx.billing

import androidx.fragment.app.FragmentActivity
import io.reactivex.observers.TestObserver
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tv.vhx.ApiReplacement
import tv.vhx.waitUntil
import tv.vhx.VHXApplication
import tv.vhx.ui.access.SubscriptionStatus

@RunWith(RobolectricTestRunner::class)
class BillingViewModelTest {

    /**
     * Properties initialize in declaration order, so the app points at this test's server before
     * the view model is constructed.
     */
    private val api = ApiReplacement()
    private val billingViewModel = BillingViewModel()

    @After
    fun stopApi() {
        api.stop()
        // Undoes the trampoline IO scheduler that the buying test installs.
        RxJavaPlugins.reset()
    }

    @Test
    fun buyingWithoutTheStoreLeavesTheCustomerUnpaid() {
        api.signIn("lapsed@example.com")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // the buy's subscriptions are in place before the absent store answers, as a customer's tap leaves time for
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }

        // buy is subscribed at once through test(); await then idles the main looper until the
        // store's failure arrives.
        val result = await(billingViewModel.buy(activity, "vhx_demo_monthly", 1).test())

        assertEquals(PurchaseResult.Type.ERROR, result.values().single().type)
        // A failed buy leaves no receipt waiting to be sent and keeps the subscription status at
        // NONE.
        assertNull(VHXApplication.preferences.unsentReceiptData)
        assertEquals(SubscriptionStatus.NONE, VHXApplication.preferences.subscriptionStatus)
    }

    @Test
    fun aReceiptTheApiDoesNotVerifyGrantsNothing() {
        api.signIn("lapsed@example.com")
        // A receipt the store never issued, tied to the signed-in customer's user id.
        val receipt = ReceiptData("not-from-the-store", false, true, "vhx_demo_monthly", false, 1, VHXApplication.preferences.userId)

        val result = await(billingViewModel.associatePendingReceipt(receipt).test())

        assertTrue(result.errors().single() is BillingViewModel.ReceiptAssociationException)
        assertEquals(SubscriptionStatus.NONE, VHXApplication.preferences.subscriptionStatus)
        // The receipt was still sent to the customer's products endpoint; the rejection comes from
        // the API's answer.
        assertTrue(api.server.requests().any { it.startsWith("PUT /customers/101/products") })
    }

    @Test
    fun aPendingPurchaseIsNotSent() {
        val receipt = ReceiptData("pending", true, false, "the_long_road_rent", null, 500, "101")

        // No server is involved: a pending receipt fails at once with
        // PurchaseStillPendingException.
        billingViewModel.associatePendingReceipt(receipt).test().assertError(BillingViewModel.PurchaseStillPendingException::class.java)
    }

    @Test
    fun anUnsentReceiptIsKeptWhileTheStoreIsAway() {
        api.signIn("lapsed@example.com")
        val receipt = ReceiptData("pending", true, false, "the_long_road_rent", null, 500, "101")
        VHXApplication.preferences.setUnsentReceiptData(receipt, 500)

        // onResume runs with no store reachable; the looper is then idled twenty times, 10 ms
        // apart, to give any handling of the saved receipt time to run.
        billingViewModel.onResume(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        repeat(20) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }

        assertEquals(receipt, VHXApplication.preferences.unsentReceiptData)
        // No PUT reached the server and the receipt is still stored, so it remains available for a
        // later attempt.
        assertTrue(api.server.requests().none { it.startsWith("PUT ") })
    }

    /**
     * Returns the same observer once it has a value or an error, and fails after waitUntil's 20 s
     * limit otherwise.
     */
    private fun <T> await(observer: TestObserver<T>): TestObserver<T> =
        observer.also { waitUntil { it.valueCount() > 0 || it.errorCount() > 0 } }
}
