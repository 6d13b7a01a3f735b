/*
 * Exercises CollectionSeasonAdapter against ApiReplacement, which is started fresh in @Before and
 * stopped in @After. requestItems fetches a collection's seasons and reports through the observer
 * given to setSeasonObserver; the tests gather those reports as a list of events. A successful
 * load gives SeasonsLoaded, a failed one gives NetworkError, and tapping a row in
 * SeasonFullscreenDialog gives Selected.
 */
package tv.vhx.collection

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.ApiReplacement
import tv.vhx.waitUntil
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.BrandedManager

@RunWith(RobolectricTestRunner::class)
class CollectionSeasonAdapterTest {

    private lateinit var api: ApiReplacement

    @Before
    fun startApi() {
        api = ApiReplacement()
    }

    @After
    fun stopApi() = api.stop()

    /**
     * Fetches the series synchronously with blockingGet, so the adapter starts from the server's
     * own collection. The observer is set before requestItems so that the load's event is
     * recorded.
     */
    private fun seasonAdapter(collectionId: Long, events: MutableList<CollectionSeasonAdapter.SeasonObserver>): CollectionSeasonAdapter {
        val product = BrandedManager.brandedProduct
        val series = VimeoOTTApiClient.product(product).collection(collectionId).get().blockingGet()
        return CollectionSeasonAdapter(product, series, 0).apply {
            setSeasonObserver { events += it }
            requestItems()
        }
    }

    @Test
    fun aSeriesSeasonsFillThePickerAndATapChoosesOne() {
        val events = mutableListOf<CollectionSeasonAdapter.SeasonObserver>()
        val adapter = seasonAdapter(10, events)
        // Loading runs asynchronously, so the test polls until the first event arrives.
        waitUntil { events.isNotEmpty() }
        // in the API's order
        assertEquals(listOf("Season 1", "Season 2"), (events.first() as CollectionSeasonAdapter.SeasonObserver.SeasonsLoaded).seasons.map { it.name })

        // The theme is applied to the activity before setup, ahead of any view inflation.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.Theme_VHX_Dark) }.setup().get()
        var dismissed = false
        val dialog = SeasonFullscreenDialog(activity, adapter, DialogInterface.OnDismissListener { dismissed = true })
        dialog.show()
        val list = dialog.rootView.findViewById<RecyclerView>(R.id.list)!!
        // Waits until both season rows are laid out, so that position 1 has a view holder to
        // click.
        waitUntil { list.childCount == 2 }

        // Tapping the second row should emit Selected at index 1, carrying the whole season list;
        // the entry at that index has id 12.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val selected = events.last() as CollectionSeasonAdapter.SeasonObserver.Selected
        assertEquals(1, selected.index)
        assertEquals(12L, selected.seasons[selected.index].id)

        // Idling runs any pending dismiss callback before the flag is checked.
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dismissed)
    }

    @Test
    fun anUnknownCollectionReportsANetworkError() {
        val events = mutableListOf<CollectionSeasonAdapter.SeasonObserver>()
        val product = BrandedManager.brandedProduct
        // Built locally with id 999, which the server does not serve, so the seasons request
        // fails.
        val missing = tv.vhx.api.models.collection.Collection(id = 999, name = "Missing")
        CollectionSeasonAdapter(product, missing, 0).apply {
            setSeasonObserver { events += it }
            requestItems()
        }
        waitUntil { events.isNotEmpty() }
        // single() also proves that exactly one event was emitted and that no SeasonsLoaded
        // preceded it.
        assertEquals(CollectionSeasonAdapter.SeasonObserver.NetworkError, events.single())
    }
}
