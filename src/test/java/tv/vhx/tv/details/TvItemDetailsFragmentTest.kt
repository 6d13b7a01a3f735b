/*
 * Drives the TV details screen under Robolectric with the television qualifier, against an
 * ApiReplacement that is stopped after each test. Every test goes through open, which enables
 * browsing, launches the home activity and pushes a details fragment for one item. Because loads
 * arrive asynchronously, tests then poll the live view tree with waitUntil. texts and clickAction
 * match views by their displayed text and skip views that are not shown, so assertions and clicks
 * only see what is on screen.
 */
package tv.vhx.tv.details

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.ApiReplacement
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.launch
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.click
import tv.vhx.tv.home.waitForTexts
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvItemDetailsFragmentTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own replacement, and
     * stopApi closes it afterwards.
     */
    private val api = ApiReplacement()

    @After
    fun stopApi() = api.stop()

    /**
     * The pair gives tests both the activity's fragment manager and the details fragment's own
     * views and adapter.
     */
    private fun open(item: Item): Pair<TvHomeActivity, TvItemDetailsFragment> {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(TvHomeActivity::class.java)
        val details = TvItemDetailsFragment.newInstance(item)
        activity.navigateToFragment(details)
        return activity to details
    }

    /**
     * Depth-first over TextViews, Buttons included; a view that is not shown drops its whole
     * subtree, and a plain View counts 0 children. Example: a shown layout holding a shown
     * "Arrival" label and a hidden "Bread" label gives ["Arrival"].
     */
    private fun texts(view: View): List<String> =
        if (!view.isShown) emptyList()
        else if (view is TextView) listOf(view.text.toString())
        else (0 until ((view as? ViewGroup)?.childCount ?: 0)).flatMap { texts((view as ViewGroup).getChildAt(it)) }

    /**
     * Clicks the matching TextView itself, not a clickable parent as Activity.click does; button
     * is assigned inside the poll, so it is set before performClick runs.
     */
    private fun clickAction(details: TvItemDetailsFragment, label: String) {
        lateinit var button: View
        waitUntil {
            // isShown on the match also covers its ancestors, since it is false whenever any
            // ancestor is not visible.
            fun find(view: View): View? = if (view is TextView && view.isShown && view.text.toString() == label) view
                else (0 until ((view as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((view as ViewGroup).getChildAt(it)) }
            find(details.requireView())?.also { button = it } != null
        }
        button.performClick()
    }

    @Test
    fun aSeriesShowsOneRowPerSeason() {
        val (_, details) = open(Collection(id = 10))
        // The title and Start watching mean the details have loaded; only then is the size
        // asserted, because assertEquals does not poll.
        waitUntil { texts(details.requireView()).containsAll(listOf("The Lighthouse Keepers", "Start watching")) }
        // Three rows; the loop below selects positions 1 and 2 as the two seasons.
        assertEquals(3, details.adapter.size())
        // down the screen, as the remote moves: each season's row with its episodes
        for ((row, shown) in listOf(1 to listOf("Season 1", "Arrival"), 2 to listOf("Season 2", "Return"))) {
            details.setSelectedPosition(row)
            waitUntil { texts(details.requireView()).containsAll(shown) }
        }
    }

    @Test
    fun myListAddsThenRemoves() {
        // The watchlist requests go to a customer path, so the test signs in before opening the
        // video.
        api.signIn("viewer@example.com")
        val (_, details) = open(Video().apply { setId(103) })
        clickAction(details, "Add to My List")
        // once the PUT is answered, the app knows the video is on My List and the action removes it
        waitUntil { api.server.requests().any { it.startsWith("PUT /customers/100/watchlist") } && productApiClient.myListManager.isOnMyList(103) }
        // The label is unchanged; with the video now on My List, the test expects this click to
        // send the DELETE.
        clickAction(details, "Add to My List")
        waitUntil { api.server.requests().any { it.startsWith("DELETE /customers/100/watchlist") } }
    }

    @Test
    fun moreOpensTheGridOfTheVideosFound() {
        val (activity, details) = open(Video().apply { setId(101) })
        clickAction(details, "More")
        // The grid is looked up in the activity's manager, not in the details' children, and the
        // wait ends only when it shows all three titles.
        waitUntil { activity.supportFragmentManager.fragments.any { it is TvItemsGridFragment && texts(it.requireView()).containsAll(listOf("Arrival", "The Storm", "Fog Horn")) } }
        val grid = activity.supportFragmentManager.fragments.single { it is TvItemsGridFragment }
        // A title outside the found set must not appear in the grid.
        assertFalse(texts(grid.requireView()).contains("Bread"))
    }

    @Test
    fun anExtraCardTellsWhereTheExtraCanBeHad() {
        val (activity, details) = open(Collection(id = 30))
        // More than two rows, so that position 2 exists before it is selected.
        waitUntil { (details.adapter?.size() ?: 0) > 2 }
        details.setSelectedPosition(2) // down to the Extras row
        activity.waitForTexts("Extras", "Press Kit")
        // Activity.click climbs from the label to the nearest view with a click listener, here the
        // card.
        activity.click("Press Kit")
        // A lambda, so each call looks again: the dialog and its message view appear only some
        // time after the click.
        val message = { activity.supportFragmentManager.fragments.filterIsInstance<TvMessageDialog>().firstOrNull()?.dialog?.findViewById<TextView>(android.R.id.message) }
        waitUntil { message() != null }
        assertTrue(message()!!.text.contains("example.vhx.tv"))
    }

    @Test
    fun aGeoBlockedVideoShowsItsDialogWhoseOkLeavesTheDetails() {
        // Set before opening, so the very first load of video 203 meets the block.
        api.server.setGeoBlocked(203)
        val (activity, details) = open(Video().apply { setId(203) })
        // The dialog is a child of the details fragment, not of the activity.
        val dialog = { details.childFragmentManager.fragments.filterIsInstance<TvFullScreenDialog>().firstOrNull()?.view }
        waitUntil { dialog() != null }
        assertEquals("Not available", dialog()!!.findViewById<TextView>(R.id.header).text.toString())
        dialog()!!.findViewById<View>(R.id.positiveButton).performClick()
        // OK must remove the details fragment from the activity's manager.
        waitUntil { activity.supportFragmentManager.fragments.none { it is TvItemDetailsFragment } }
    }

    @Test
    fun aFailureShowsTheErrorScreenAndRetryLoadsAgain() {
        // A base URL the replacement does not listen on makes the first load fail.
        VHXApplication.preferences.baseUrl = "http://127.0.0.1:1"
        // a playlist that no Explore row holds: an earlier test's late row load stores none of it here
        val (_, details) = open(Collection(id = 41))
        waitUntil { details.childFragmentManager.fragments.any { it is TvErrorFragment } }
        // Restored before Retry is pressed, so the reload reaches the replacement; swapping the
        // two steps would reload from the failing URL.
        VHXApplication.preferences.baseUrl = api.server.baseUrl()
        details.childFragmentManager.fragments.single { it is TvErrorFragment }.requireView().findViewById<View>(R.id.button).performClick()
        waitUntil { texts(details.requireView()).containsAll(listOf("Live Events", "Start watching")) }
    }
}
