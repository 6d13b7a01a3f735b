/*
 * Tests the TV category screen in the television configuration, with browsing turned on before
 * each test. open launches TvHomeActivity and clicks a named entry. grid digs out the single
 * TvCategoryGridFragment inside the single TvCategoryFragment, and cardNames reads names from the
 * grid's adapter. The tests cover My List's count and removals, signing in on the TV, and a failed
 * load showing the error screen whose retry reloads.
 */
package tv.vhx.tv.category

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import tv.vhx.ApiReplacement
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.item.Item
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.home.click
import tv.vhx.tv.home.signInWithPassword
import tv.vhx.tv.home.shownTexts
import tv.vhx.tv.home.waitForTexts
import tv.vhx.launch
import tv.vhx.ui.access.GateFragment
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.waitUntil
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvCategoryTest {

    private val api = ApiReplacement()

    @Before
    fun browse() = VHXApplication.preferences.setBrowsingEnabled(true)

    @After
    fun stopApi() = api.stop()

    @Test
    fun myListShowsItsCountAndDropsWhatLeavesIt() {
        api.signIn("viewer@example.com")
        // Loads My List before launch, so the grid starts from the server's two items.
        productApiClient.myListManager.refreshMyList().blockingAwait()
        val activity = open("My List")
        activity.waitForTexts("My List", "2 items")
        val grid = activity.grid()
        waitUntil { grid.cardNames().containsAll(listOf("Kitchen Stories", "Northern Lights")) }

        // Removal goes straight through myListManager. Selecting the removed card then makes the
        // grid drop it, leaving one card.
        val items = (0 until grid.adapter.size()).map { grid.adapter.get(it) as Item }
        val movie = items.first { it.name == "Northern Lights" }
        productApiClient.myListManager.removeFromWatchlist(movie, null, Screen.MY_LIST).blockingAwait()
        grid.setSelectedPosition(items.indexOf(movie))
        waitUntil { grid.adapter.size() == 1 }
        assertFalse(activity.shownTexts().contains("Northern Lights"))
    }

    @Test
    fun myListSignedInOnTheTvShowsItsItems() {
        // Browsing is turned off here, so the TV sign-in with a password is used.
        VHXApplication.preferences.setBrowsingEnabled(false)
        val activity = launch(TvHomeActivity::class.java)
        activity.signInWithPassword("viewer@example.com")
        waitUntil { activity.supportFragmentManager.fragments.none { it is GateFragment } }

        // OK on the home's "My List" entry (Robolectric leaves the entries invisible once the rows had the focus)
        val entries = (activity.contentFragment as TvHomeFragment).headersSupportFragment.verticalGridView
        // Depth-first search for a TextView with exactly this text; visibility is not checked.
        fun View.withText(text: String): View? =
            if (this is TextView && this.text.toString() == text) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.withText(text) }
        waitUntil { entries.withText("My List") != null }
        // OK reaches the first ancestor of the label that has a click listener.
        generateSequence(entries.withText("My List")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        activity.waitForTexts("My List", "2 items")
        val grid = activity.grid()
        waitUntil { grid.cardNames().containsAll(listOf("Kitchen Stories", "Northern Lights")) }
        // a card that My List does not know leaves the grid once selected
        grid.setSelectedPosition(1)
        // Both cards are known to My List, so after selecting one and a second of looper time, the
        // grid is unchanged.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf("Kitchen Stories", "Northern Lights"), grid.cardNames().sorted())
    }

    @Test
    fun aFailedGridShowsTheErrorScreenAndRetries() {
        // signed out, the customer's lists answer 401
        val activity = open("Continue Watching")
        // Waits until the error screen's retry button is on screen.
        waitUntil { activity.findViewById<View>(R.id.button)?.isShown == true }

        // Signing in before the retry lets the repeated request succeed. The grid then shows and
        // no TvErrorFragment remains.
        api.signIn("viewer@example.com")
        activity.findViewById<View>(R.id.button).performClick()
        activity.waitForTexts("Continue Watching", "The Storm")
        assertFalse(activity.supportFragmentManager.fragments.filterIsInstance<TvCategoryFragment>().single()
            .childFragmentManager.fragments.any { it is TvErrorFragment })
    }

    /**
     * The grid's cards, as its adapter holds them: leanback's entrance transition shows them, and under
     * Robolectric it now and then leaves the bound cards invisible.
     */
    private fun TvCategoryGridFragment.cardNames() = (0 until adapter.size()).mapNotNull { (adapter.get(it) as? Item)?.name }

    /**
     * single() at each step fails the test if more than one category or grid fragment exists.
     */
    private fun TvHomeActivity.grid() = supportFragmentManager.fragments.filterIsInstance<TvCategoryFragment>().single()
        .childFragmentManager.fragments.filterIsInstance<TvCategoryGridFragment>().single()

    private fun open(entry: String): TvHomeActivity {
        // Waits for the entry's text to appear before clicking it.
        val activity = launch(TvHomeActivity::class.java)
        activity.waitForTexts(entry)
        activity.click(entry)
        return activity
    }
}
