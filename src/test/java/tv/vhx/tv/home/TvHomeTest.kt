/*
 * Exercises the TV home screen. Every test starts from a launched TvHomeActivity with browsing
 * enabled, and most then wait on the shownTexts helpers before clicking by text. Cases cover the
 * home entries and the search orb, a long Explore row's View All card, search results and their
 * empty state, and a single set of Explore rows after recreation. The last test drives
 * TvBrowseAdapter paging directly, without a screen.
 */
package tv.vhx.tv.home

import android.view.View
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.SearchEditText
import android.view.inputmethod.EditorInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import tv.vhx.ApiReplacement
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.launch
import tv.vhx.tv.home.explore.TvBrowseAdapter
import tv.vhx.tv.home.explore.TvBrowseFragment
import tv.vhx.tv.home.explore.TvBrowseRowsFragment
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvHomeTest {

    private val api = ApiReplacement()
    private lateinit var activity: TvHomeActivity

    @Before
    fun start() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        activity = launch(TvHomeActivity::class.java)
    }

    @After
    fun stopApi() = api.stop()

    @Test
    fun homeListsItsEntriesBesideExplore() {
        activity.waitForTexts("Explore", "My List", "Continue Watching", "Purchases", "Settings")
        // search() clicks this orb to open search, so it must be visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.title_orb).visibility)
    }

    @Test
    fun aRowOfMoreThanNineItemsEndsInViewAllWhichOpensTheGridWithItsCount() {
        // The casts assume the home content is showing Explore; any other screen fails with
        // ClassCastException.
        val rows = ((activity.contentFragment as TvHomeFragment).mainFragment as TvBrowseFragment).browseRowsFragment
        // More than two rows, so that row index 2 exists.
        waitUntil { (rows.adapter?.size() ?: 0) > 2 }
        // down to New Releases, then right to its last card
        rows.setSelectedPosition(2, false)
        activity.waitForTexts("New Releases", "Fog Horn")
        // Index 9 is the tenth position, after nine cards, where View All is expected; the grid it
        // opens then reports 10 items.
        rows.setSelectedPosition(2, false, ListRowPresenter.SelectItemViewHolderTask(9))
        activity.waitForTexts("View All")
        activity.click("View All")
        activity.waitForTexts("New Releases", "10 items")
    }

    @Test
    fun searchFindsVideosAndCollectionsAndACollectionCardOpensItsGrid() {
        // One match of each kind, so each section header counts 1.
        search("picks")
        activity.waitForTexts("Videos (1)", "Signals", "Collections (1)", "Staff Picks")
        activity.click("Staff Picks")
        activity.waitForTexts("Staff Picks", "4 items", "Arrival")
    }

    @Test
    fun aQueryWithNoMatchShowsNoResults() {
        search("zzz")
        activity.waitForTexts("Videos (0)", "Collections (0)")
        // Each of the two empty sections shows its own No results text.
        assertEquals(2, activity.shownTexts().count { it == "No results" })
    }

    private fun search(query: String) {
        // Opens search only when no visible search fragment exists, so a later search reuses the
        // open one.
        if (activity.supportFragmentManager.fragments.none { it is SearchSupportFragment && it.isVisible }) {
            activity.findViewById<View>(R.id.title_orb).performClick()
            waitUntil { activity.findViewById<View>(R.id.lb_search_text_editor)?.isShown == true }
        }
        val editor = activity.findViewById<SearchEditText>(R.id.lb_search_text_editor)
        editor.setText(query)
        // Submits the query as the keyboard's search key does.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun exploreShowsOneSetOfRowsAfterTheActivityIsRecreated() {
        // Explore is filled before recreating, so the new activity restores a populated state.
        activity.waitForTexts("Staff Picks")
        activity.recreate()
        ShadowLooper.idleMainLooper()
        // Robolectric's recreate puts the new instance into the shadow's controller; its private
        // controller field is read by reflection to reach that instance.
        val recreated = ReflectionHelpers.getField<ActivityController<TvHomeActivity>>(shadowOf(activity), "controller").get()
        waitUntil { recreated !== activity && recreated.shownTexts().contains("Staff Picks") }
        val explore = (recreated.contentFragment as TvHomeFragment).mainFragment as TvBrowseFragment
        // A restored rows fragment plus a newly added one would count 2.
        assertEquals(1, explore.childFragmentManager.fragments.count { it is TvBrowseRowsFragment })
    }

    @Test
    fun aRowAskedForBeforeItsPageArrivesLoadsItsCardsWhenItDoes() {
        // With pages of 2 rows, indexes 0 and 1 come on the first page and 2 and 3 on the second,
        // so row 3 is requested before it exists.
        VimeoOTTApiClient.settings.browsePageSize = 2
        val rows = TvBrowseAdapter()
        rows.loadContentForRowAt(3) // Drama, on the second page
        rows.fetchNextPage()
        waitUntil { rows.size() == 2 }
        rows.fetchNextPage()
        waitUntil { rows.size() == 4 }
        // The earlier request is honored once row 3 arrives, and its card adapter fills to 3
        // items.
        waitUntil { (rows.get(3).adapter as ItemArrayAdapter).size() == 3 }
    }
}
