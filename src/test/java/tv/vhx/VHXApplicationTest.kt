/*
 * Checks the application's start and sign-out against a running API replacement. Each test gets a
 * fresh ApiReplacement, which resets cached state and points the app at its server, and signIn
 * supplies real tokens. The first test runs onCreate again after signing in, so the player client
 * and database are built from the stored preferences. The second test lets a rental's details page
 * obtain access before signing out, so the sign-out has purchase access to clear.
 */
package tv.vhx

import com.valrebex.player.vhx.VHXClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.home.HomeActivity
import tv.vhx.tvod.PurchaseManager
import tv.vhx.tvod.TvodDetailsFragment

@RunWith(RobolectricTestRunner::class)
class VHXApplicationTest {

    /**
     * Created per test instance, so the server is running and its baseUrl is in preferences before
     * any test body runs.
     */
    private val api = ApiReplacement()

    @After
    fun stopApi() = api.stop()

    @Test
    fun startOpensTheDatabaseAndPointsThePlayerClientAtTheApi() {
        // Signing in before onCreate means the stored access token exists when the application
        // sets up its player client, which the access token assertion compares against.
        api.signIn("viewer@example.com")
        val application = RuntimeEnvironment.getApplication() as VHXApplication
        application.onCreate()

        assertEquals(api.server.baseUrl(), VHXClient.getInstance()!!.baseUrl)
        assertEquals(VHXApplication.preferences.accessToken, VHXClient.getInstance()!!.accessToken)
        assertEquals("vimeo-ott.db", VHXApplication.preferences.databaseName)
        assertTrue(VimeoOTTLocalStorage.database.openHelper.writableDatabase.isOpen)
    }

    @Test
    fun signOutForgetsTheCustomerButNotTheirEmail() {
        api.signIn("viewer@example.com")
        VHXApplication.preferences.userEmail = "viewer@example.com"
        // the rental's page keeps the access the API grants
        launch(HomeActivity::class.java).navigateToFragment(TvodDetailsFragment.newInstance(500))
        // waitUntil idles the main looper so the page's background access request can finish; if
        // the wait were skipped, hasAccess could still be false before sign-out, and the later
        // assertFalse would not show that sign-out cleared anything.
        waitUntil { PurchaseManager.hasAccess(500) }

        VHXApplication.signOut()

        // the next customer inherits no purchase access
        assertFalse(PurchaseManager.hasAccess(500))
        assertTrue(VimeoOTTApiClient.PurchaseApiClient.accessCache.isEmpty())

        assertTrue(!VHXApplication.preferences.isLoggedIn)
        assertNull(VHXApplication.preferences.userId)
        // The email stored before sign-out survives as previousEmail, while userId and both tokens
        // are cleared.
        assertEquals("viewer@example.com", VHXApplication.preferences.previousEmail)
        assertNull(VHXClient.getInstance()!!.accessToken)
    }
}
