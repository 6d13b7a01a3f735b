/*
 * Checks RecentSearch's stored history through the application context. addRecentSearch returns
 * whether a query was added, repeats match regardless of case, blank queries are refused, and the
 * list keeps the ten newest, newest first.
 */
package tv.vhx.search

import android.content.Context
import tv.vhx.VHXApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecentSearchTest {

    private val context: Context
        get() = VHXApplication.context

    @Test
    fun theLatestSearchComesFirstAndARepeatOnlyMovesUp() {
        assertTrue(RecentSearch.addRecentSearch(context, "fog"))
        assertTrue(RecentSearch.addRecentSearch(context, " bread "))
        // Returns false, yet the repeat moves to the front in its new spelling; " bread " is
        // stored trimmed.
        assertFalse(RecentSearch.addRecentSearch(context, "FOG"))
        assertFalse(RecentSearch.addRecentSearch(context, "  "))

        assertEquals(listOf("FOG", "bread"), RecentSearch.getRecentSearches(context))
    }

    @Test
    fun onlyTheTenLatestAreKept() {
        (1..12).forEach { RecentSearch.addRecentSearch(context, "query $it") }

        assertEquals((12 downTo 3).map { "query $it" }, RecentSearch.getRecentSearches(context))
    }
}
