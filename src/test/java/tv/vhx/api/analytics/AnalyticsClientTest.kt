/*
 * Checks that AnalyticsClient's screen and platform events reach the API replacement's event
 * collector with the expected fields. Before each test, the IO scheduler is replaced by trampoline
 * and the user id and email are stored. The integrations and the last screen event are also reset
 * before initLibraries, so each test starts with no screen remembered. collected parses what the
 * server received, in arrival order.
 */
package tv.vhx.api.analytics

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class AnalyticsClientTest {

    private lateinit var api: ApiReplacement

    /**
     * Evaluated on each access, so it reflects every event the server has collected so far.
     */
    private val collected: List<JsonObject>
        get() = api.server.collectedEvents().map { JsonParser.parseString(it).asJsonObject }

    @Before
    fun start() {
        api = ApiReplacement()
        // The integrations' work runs where it is scheduled, so each event has reached the collector when the call returns
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        VHXApplication.preferences.userId = "100"
        VHXApplication.preferences.userEmail = "viewer@example.com"
        // Cleared so that initLibraries does not add its integrations alongside ones left over
        // from an earlier test.
        AnalyticsClient.analyticsIntegrations.clear()
        // Resetting the last screen to NONE keeps a screen sent by an earlier test from being
        // dropped here as a repeat.
        AnalyticsClient.lastScreenEvent = ScreenEvent(Screen.NONE, null, null)
        AnalyticsClient.initLibraries()
    }

    @After
    fun stop() {
        // Restores the default IO scheduler so the trampoline does not carry over into other
        // tests.
        RxJavaPlugins.reset()
        api.stop()
    }

    @Test
    fun screenAndPlatformEventsReachTheOttCollector() {
        AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, collectionId = 11, productId = 1)
        AnalyticsClient.sendEvent(PlatformEventType.VIDEO_DOWNLOAD_STARTED, Screen.VIDEO_DETAIL, 11, 101)

        // The destructuring needs at least two collected events, taken in the order they were
        // sent.
        val (screen, download) = collected
        assertEquals("screen", screen["name"].asString)
        assertEquals("collection", screen["screen"].asString)
        assertEquals(11, screen["collection_id"].asLong)
        assertEquals(1, screen["product_id"].asLong)
        // A screen event sent without a video id leaves the field out entirely instead of sending
        // null.
        assertFalse(screen.has("video_id"))
        assertEquals("video_download_started", download["name"].asString)
        assertEquals("video", download["screen"].asString)
        assertEquals(101, download["video_id"].asLong)
        assertEquals(11, download["collection_id"].asLong)
        for (event in listOf(screen, download)) {
            // Both events carry the same site, user, device and session context; device_id is the
            // value the DeviceId plugin writes into secure settings.
            assertEquals(1, event["site_id"].asLong)
            assertEquals("100", event["user_id"].asString)
            assertEquals("viewer@example.com", event["user_email"].asString)
            assertEquals("5f2d8a1c93b7e604", event["device_id"].asString)
            assertEquals("android", event["platform"].asString)
            assertEquals("v1.0", event["platform_version"].asString)
            assertEquals(AnalyticsClient.sessionId, event["session_id"].asString)
        }
    }

    @Test
    fun theSameScreenShownAgainIsSentOnce() {
        AnalyticsClient.sendScreenEvent(Screen.SEARCH)
        // The repeated SEARCH is dropped. The two VIDEO_DETAIL events differ by video id, so both
        // are sent. The final SEARCH differs from the screen just before it, so it is sent again.
        AnalyticsClient.sendScreenEvent(Screen.SEARCH)
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, collectionId = 11, videoId = 101)
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, collectionId = 11, videoId = 102)
        AnalyticsClient.sendScreenEvent(Screen.SEARCH)

        assertEquals(
            listOf("search" to null, "video" to 101L, "video" to 102L, "search" to null),
            collected.map { it["screen"].asString to it["video_id"]?.asLong }
        )
    }
}
