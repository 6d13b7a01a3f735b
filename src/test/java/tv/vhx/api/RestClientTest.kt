/*
 * Checks RestClient's token refresh against the API replacement. A watchlist request made with an
 * expired access token either gets one refresh and then succeeds, or fails and clears the session
 * when the refresh token is refused. The server's request log is used to count the refresh calls.
 */
package tv.vhx.api

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.BrandedManager

@RunWith(RobolectricTestRunner::class)
class RestClientTest {

    private val api = ApiReplacement()

    /**
     * A getter, so each use calls getWatchlist again with whatever token is stored at that moment.
     */
    private val watchlist
        get() = VimeoOTTApiClient.product(BrandedManager.brandedProduct).productRemoteAPIClient.getWatchlist(10)

    @After
    fun stopApi() = api.stop()

    @Test
    fun expiredAccessTokenIsRefreshedOnce() {
        api.signIn("viewer@example.com")
        VHXApplication.preferences.accessToken = "expired"

        assertEquals(2, watchlist.blockingGet().total)
        assertTrue(VHXApplication.preferences.accessToken != "expired")
        // There is exactly one POST to /oauth/token: the retried request uses the new token and
        // does not refresh a second time.
        assertEquals(1, api.server.requests().count { it.startsWith("POST /oauth/token") })
    }

    @Test
    fun refusedRefreshEndsTheSession() {
        api.signIn("viewer@example.com")
        VHXApplication.preferences.accessToken = "expired"
        VHXApplication.preferences.refreshToken = "revoked"

        assertTrue(watchlist.test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).errors().isNotEmpty())
        // Idling the main looper lets anything the failure queued there run before the LiveData
        // value and the preferences are read.
        ShadowLooper.idleMainLooper()
        assertEquals("revoked", RestClient.getInvalidRefreshTokenLiveData()!!.value)
        assertNull(VHXApplication.preferences.accessToken)
    }
}
