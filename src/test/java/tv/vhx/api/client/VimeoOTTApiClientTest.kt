/*
 * Checks VimeoOTTApiClient's product API against the API replacement. It covers paged browse rows
 * and collection items, video details with subtitles and play state, the watchlist, genre search,
 * purchases, and errors passed to the caller. Several tests stop the server part-way and read
 * again, showing that what was fetched earlier is served from local storage. A new ApiReplacement
 * is made before each test, so page sizes and caches start from their defaults.
 */
package tv.vhx.api.client

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import tv.vhx.ApiReplacement
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager

@RunWith(RobolectricTestRunner::class)
class VimeoOTTApiClientTest {

    private lateinit var api: ApiReplacement

    /**
     * A getter over the branded product, so each use resolves the product through
     * VimeoOTTApiClient.product again.
     */
    private val product
        get() = VimeoOTTApiClient.product(BrandedManager.brandedProduct)

    @Before
    fun startApi() {
        api = ApiReplacement()
    }

    @After
    fun stopApi() = api.stop()

    @Test
    fun browseRowsComePagedAndAreKeptForOffline() {
        // With a page size of 3, the four rows split into three on page 1 and one on page 2, while
        // total still reports 4.
        VimeoOTTApiClient.settings.browsePageSize = 3
        val first = product.items(1).blockingGet()
        val second = product.items(2).blockingGet()

        assertEquals(4, first.total)
        assertEquals(listOf("Featured", "Staff Picks", "New Releases"), first.items.map { it.name })
        assertEquals(listOf("Drama"), second.items.map { it.name })
        assertEquals(CollectionType.PLAYLIST, first.items[1].type)

        // With the server stopped, Staff Picks is still found by its id, so the browse rows
        // fetched above were stored locally.
        api.stop()
        assertEquals("Staff Picks", product.collection(first.items[1].id).get().blockingGet().name)
    }

    @Test
    fun collectionItemsPageInBothOrdersAndFallBackToTheStoredOnes() {
        VimeoOTTApiClient.settings.collectionsPageSize = 2
        val series = product.collection(10)
        // The series' items are its seasons, and every one of them is a Collection.
        val seasons = series.items().blockingFirst()
        assertEquals(listOf(Collection::class), seasons.items.map { it::class }.distinct())

        val episodes = product.collection(11)
        val ascending = episodes.items(1, sortAscending = true).blockingFirst()
        val secondPage = episodes.items(2, sortAscending = true).blockingFirst()
        val descending = episodes.items(1, sortAscending = false).blockingFirst()
        // With a page size of 2 over three episodes, ascending order gives 101 and 102, then 103
        // on page 2, while descending order starts from 103.
        assertEquals(listOf(101L, 102L), ascending.items.map { it.id })
        assertEquals(listOf(103L), secondPage.items.map { it.id })
        assertEquals(listOf(103L, 102L), descending.items.map { it.id })
        assertEquals(3, ascending.total)

        api.stop()
        // With the server stopped, the first ascending page comes from what was stored when it was
        // fetched.
        assertEquals(listOf(101L, 102L), episodes.items(1, sortAscending = true).blockingFirst().items.map { it.id })
    }

    @Test
    fun videoWithSubtitlesAndItsPlayStateReadBack() {
        api.signIn("viewer@example.com")
        val video = product.video(101)

        val loaded = video.get().blockingGet()
        assertTrue(loaded.isFree)
        assertEquals(listOf("English", "Español"), video.subtitles().blockingGet().map { it.label })
        // The first subtitle converts to a Subtitle whose language code is en.
        assertEquals("en", video.subtitles().blockingGet()[0].toSubtitle().languageCode)

        // The position is given in milliseconds (95000), and the duration's seconds are converted
        // to milliseconds as well. The play state reads back a time code of 95, so it is kept in
        // seconds, and 95 s does not count as completed.
        video.updatePlayState(95_000, loaded.duration.seconds * 1000).blockingAwait()
        val playState = video.playState().blockingGet()
        assertEquals(95L, playState.timeCode)
        assertFalse(playState.completed)
        assertTrue(api.server.requests().any { it.startsWith("PUT /videos/101/play_state") })

        api.stop()
        // LOCAL priority reads the stored video, whose play state reflects the update made before
        // the server stopped.
        val offline = video.get(VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.LOCAL).blockingGet()
        assertEquals(loaded.title, offline.title)
        assertEquals(95L, offline.playState.timeCode)
    }

    @Test
    fun myListAddRefreshAndRemove() {
        api.signIn("viewer@example.com")
        val myList = product.myListManager
        val movie = product.collection(30).get().blockingGet()

        // Refreshing loads the server's watchlist, which already holds 20 but not collection 30.
        myList.refreshMyList().blockingAwait()
        assertTrue(myList.isOnMyList(20))
        assertFalse(myList.isOnMyList(movie))

        myList.addToWatchlist(movie, null, Screen.COLLECTION_DETAIL).blockingAwait()
        assertTrue(myList.isOnMyList(movie))
        // The newly added collection comes first in the server's watchlist.
        assertEquals(30L, product.productRemoteAPIClient.getWatchlist(10).blockingGet().items.first().id)

        myList.removeFromWatchlist(movie, null, Screen.COLLECTION_DETAIL).blockingAwait()
        myList.refreshMyList().blockingAwait()
        assertFalse(myList.isOnMyList(movie))
        // After removal and a refresh, the server's list is back to 20 and 301 in that order.
        assertEquals(listOf(20L, 301L), product.productRemoteAPIClient.getWatchlist(10).blockingGet().items.map { it.id })
    }

    @Test
    fun searchByGenre() {
        // Only the genre keyword food is given, and every returned video must carry that keyword.
        val found = product.searchForVideos(null, null, "food", null).blockingGet()
        assertTrue(found.items.isNotEmpty())
        found.items.forEach { video ->
            assertTrue((video as Video).genres.any { it.keyword == "food" })
        }
    }

    @Test
    fun purchasesTheirItemsAccessAndRemoval() {
        api.signIn("viewer@example.com")
        val purchases = VimeoOTTApiClient.PurchaseApiClient

        // The signed-in customer has a single purchase, rental 500, which contains item 31.
        val rental = purchases.getPurchases().blockingGet().items.single()
        assertEquals(500L, rental.id)
        assertFalse(rental.isExpired())
        assertEquals(listOf(31L), purchases.items(500).blockingGet().items.map { it.id })
        assertEquals(listOf(31L), purchases.getPurchaseInfos(500).blockingGet().map { it.itemId })
        assertEquals(true, purchases.access(500).blockingGet().hasAccess)
        assertTrue(purchases.getExpiredPurchases().blockingGet().isEmpty())

        // After deletion, the next fetch reports a total of 0.
        purchases.deletePurchase(500).blockingAwait()
        assertEquals(0, purchases.getPurchases().blockingGet().total)
    }

    @Test
    fun errorsOfTheApiReachTheCaller() {
        val missing = product.video(999).get().test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS)
        // A missing video surfaces as an HttpException with code 404, not as an empty result.
        assertEquals(404, (missing.errors().single() as HttpException).code())

        // For this customer the file of video 102 is refused, so the file request fails with 403.
        api.signIn("lapsed@example.com")
        val file = product.video(102).file("${api.server.baseUrl()}/videos/102/files/1022").test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(403, (file.errors().single() as HttpException).code())

        api.stop()
        // Video 102 was never fetched through get in this test, so with the server stopped the
        // connection failure reaches the caller as an IOException.
        val offline = product.video(102).get().test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(offline.errors().single() is java.io.IOException)
    }
}
