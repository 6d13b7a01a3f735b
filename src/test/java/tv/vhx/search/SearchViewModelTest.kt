/*
 * Runs SearchViewModel against ApiReplacement. search starts requests for videos and for
 * collections, and loadedBothFirstPages reports when both first pages have arrived. SearchAdapter
 * is then checked on those results; its stage decides which rows it shows.
 */
package tv.vhx.search

import android.os.Looper
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import tv.vhx.VHXApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.ApiReplacement
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.lists.Listable
import tv.vhx.util.NetworkState

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {

    private lateinit var api: ApiReplacement
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh model.
     */
    private val model = SearchViewModel()

    @Before
    fun startApi() {
        api = ApiReplacement()
        // Empty forever-observers keep both results LiveData active without any lifecycle owner.
        model.videoResults.observeForever {}
        model.collectionResults.observeForever {}
    }

    @After
    fun stopApi() = api.stop()

    /**
     * Polls for up to 10 seconds of wall time, idling the main looper between checks so posted
     * updates land. A final idle flushes anything posted last. A timeout does not fail here; the
     * asserts that follow report it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each result is cast to Listable.Item, so any other kind of entry would throw.
     */
    private fun names(results: List<Listable>?) = results.orEmpty().map { (it as Listable.Item).item.name }

    @Test
    fun aQueryFindsTheProductsVideosAndCollectionsAndTheAdapterShowsThem() {
        model.search("northern")
        waitFor { model.loadedBothFirstPages() }

        assertEquals(listOf("Northern Lights", "Northern Lights - Trailer"), names(model.videoResults.value))
        assertEquals(listOf("Northern Lights"), names(model.collectionResults.value))

        val context = ContextThemeWrapper(VHXApplication.context, R.style.Theme_VHX_Dark)
        val adapter = SearchAdapter()
        // While SEARCHING, the adapter shows one row regardless of the list; in LOADED it shows
        // both results.
        adapter.setStage(SearchAdapter.Stage.SEARCHING)
        adapter.submitList(model.videoResults.value)
        assertEquals(1, adapter.itemCount)

        adapter.setStage(SearchAdapter.Stage.LOADED)
        assertEquals(2, adapter.itemCount)
        // Creates and binds position 1 by hand, without a RecyclerView, to read the second title.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), adapter.getItemViewType(1))
        adapter.onBindViewHolder(holder, 1)
        assertEquals("Northern Lights - Trailer", holder.itemView.findViewById<TextView>(R.id.search_item_title)!!.text.toString())
    }

    @Test
    fun aSearchWithoutResultsShowsItsMessage() {
        model.search("nothing like this")
        waitFor { model.loadedBothFirstPages() }
        assertTrue(model.videoResults.value!!.isEmpty())

        val context = ContextThemeWrapper(VHXApplication.context, R.style.Theme_VHX_Dark)
        val adapter = SearchAdapter()
        // With the default stage and an empty list, position 0 still holds the no-results message
        // row.
        adapter.submitList(model.videoResults.value)
        val holder = adapter.onCreateViewHolder(FrameLayout(context), adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        assertEquals("No results", holder.itemView.findViewById<TextView>(R.id.search_message)!!.text.toString())
    }

    @Test
    fun aSearchThatCannotReachTheApiFailsAndLoadsNothing() {
        // The server is stopped before searching, so the video request fails and its network state
        // ends FAILED.
        api.stop()
        model.videoNetworkState.observeForever {}
        model.search("northern")
        waitFor { model.videoNetworkState.value?.status == NetworkState.Status.FAILED }

        assertEquals(NetworkState.Status.FAILED, model.videoNetworkState.value?.status)
        assertFalse(model.loadedBothFirstPages())
    }

    @Test
    fun aResultRowThatShowedAVideoWithoutParentShowsTheCollectionsCount() {
        model.search("northern")
        waitFor { model.loadedBothFirstPages() }
        val video = (model.videoResults.value!![0] as Listable.Item).item as Video
        // Binding the parentless video and then a collection into the same holder checks that the
        // collection's description shows again.
        video.metadata = null // a video in no series, movie or playlist

        val holder = SearchAdapter().onCreateViewHolder(FrameLayout(ContextThemeWrapper(VHXApplication.context, R.style.Theme_VHX_Dark)), 0)
        holder.bindItem(video)
        holder.bindItem((model.collectionResults.value!![0] as Listable.Item).item)
        assertTrue(holder.itemView.findViewById<TextView>(R.id.search_item_description)!!.isVisible)
    }
}
