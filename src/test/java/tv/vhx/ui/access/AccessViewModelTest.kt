package tv.vhx.ui.access

import io.reactivex.observers.TestObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.ApiReplacement
import tv.vhx.waitUntil
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.billing.BillingViewModel

@RunWith(RobolectricTestRunner::class)
class AccessViewModelTest {

    private val api = ApiReplacement()
    /**
     * JUnit builds a new test instance per method, so each test gets a fresh view model.
     */
    private val accessViewModel = AccessViewModel()

    @After
    fun stopApi() = api.stop()

    @Test
    fun subscribedCustomerIsActive() {
        api.signIn("viewer@example.com")

        // An error leaves no values, so single() fails rather than hanging.
        assertEquals(SubscriptionStatus.ACTIVE, await(accessViewModel.updateUserPermissions().test()))
        assertEquals(SubscriptionStatus.ACTIVE, VHXApplication.preferences.subscriptionStatus)
        assertEquals("viewer@example.com", VHXApplication.preferences.userEmail)
        assertEquals(listOf(1L), accessViewModel.ownedProductIdsLiveData.value)
    }

    @Test
    fun lapsedCustomerIsExpired() {
        api.signIn("lapsed@example.com")

        assertEquals(SubscriptionStatus.EXPIRED, await(accessViewModel.updateUserPermissions().test()))
        assertEquals(SubscriptionStatus.EXPIRED, VHXApplication.preferences.subscriptionStatus)
    }

    @Test
    fun rentalAccessComesFromTheApiAndTheStoreSellsNothing() {
        assertTrue(tvodAccessOf("viewer@example.com").hasAccess)

        val access = tvodAccessOf("lapsed@example.com")
        assertFalse(access.hasAccess)
        // With no store, nothing is offered to buy either.
        assertFalse(access.availableToPurchase)
    }

    @Test
    fun aMinimumSsoVersionWithFewerDigitsInAPartStillEnablesSso() {
        // 7.30.0 is below 7.207.1, number by number
        api.server.setVersionGate("android", "7.30.0")
        // blockingGet makes the preference set before the assert.
        accessViewModel.updateSiteConfig().blockingGet()
        assertTrue(VHXApplication.preferences.ssoEnabled)
    }

    private fun tvodAccessOf(email: String): TvodAccessInfo {
        api.signIn(email)
        // Cleared so the second customer's access is not served from the first customer's lease.
        VimeoOTTApiClient.clearLeaseCache()
        // Reset so that the wait below sees this call's result and not the previous one.
        accessViewModel.lastTvodAccessLiveData.value = null
        accessViewModel.verifyTvodAccess(500, 3, BillingViewModel())
        waitUntil { accessViewModel.lastTvodAccessLiveData.value != null }
        return accessViewModel.lastTvodAccessLiveData.value!!
    }

    private fun <T> await(observer: TestObserver<T>): T {
        waitUntil { observer.valueCount() > 0 || observer.errorCount() > 0 }
        // Exactly one value is required; an error or a second value fails here.
        return observer.values().single()
    }
}
