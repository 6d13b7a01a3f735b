/*
 * Checks the featured-row auto-scroll timer against a small horizontal carousel, with
 * Robolectric's paused main looper standing in for time: pass moves the fake clock forward. create
 * starts the timer on a list. invalidate records a move by the user, so the next tick is skipped.
 * destroy stops the timer, and the @After call keeps a timer from running into the next test.
 */
package tv.vhx.browse

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.util.SafeLinearLayoutManager

@RunWith(RobolectricTestRunner::class)
class BrowseFeaturedRowTimerTaskTest {

    @After
    fun destroy() = BrowseFeaturedRowTimerTask.destroy()

    /**
     * Builds a visible activity holding a 480-pixel-wide RecyclerView of three plain items, each
     * 200 pixels high. It then idles the main looper so layout has run before any test reads
     * positions.
     */
    private fun carousel(): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
        val list = RecyclerView(activity)
        list.layoutManager = SafeLinearLayoutManager(activity).apply { orientation = LinearLayoutManager.HORIZONTAL }
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 3
        }
        activity.setContentView(list, ViewGroup.LayoutParams(480, 200))
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    /**
     * Returns -1 when no item is fully visible, so asserting 0, 1 or 2 also proves that layout
     * took place.
     */
    private fun RecyclerView.firstShown() = (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()

    private fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun theFeaturedRowMovesOnEveryEightSecondsUnlessTheUserMovedIt() {
        val list = carousel()
        BrowseFeaturedRowTimerTask.create(list)

        // No move has happened at 7 s and one has by 10 s, so the first tick lands in that window.
        pass(7_000)
        assertEquals(0, list.firstShown())
        pass(3_000)
        assertEquals(1, list.firstShown())

        // a move by the user: the next tick is skipped
        BrowseFeaturedRowTimerTask.invalidate()
        // Between 10 s and 18 s the tick near 16 s is skipped because of invalidate. The one near
        // 24 s then advances the row to 2.
        pass(8_000)
        assertEquals(1, list.firstShown())
        pass(8_000)
        assertEquals(2, list.firstShown())

        // After destroy, nothing moves the list off position 0, even across two tick periods.
        BrowseFeaturedRowTimerTask.destroy()
        list.scrollToPosition(0)
        pass(16_000)
        assertEquals(0, list.firstShown())
    }
}
