/*
 * Auto-scrolls the featured row. create keeps a weak reference to the RecyclerView and posts this
 * task every 8000 ms on a new Handler. Each run smooth-scrolls to one past the first visible item,
 * then reposts itself. destroy stops the posting, while invalidate skips only the next scroll. All
 * state sits in one object, so only one row is driven at a time.
 */
package tv.vhx.browse

import android.os.Handler
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import tv.vhx.util.SafeLinearLayoutManager

private const val SMOOTH_SCROLL_SPEED = 60f
private const val FEATURED_ROW_SCROLL_INTERVAL: Long = 8000

object BrowseFeaturedRowTimerTask: Runnable {
    private var reference: WeakReference<RecyclerView>? = null
    private var handler: Handler? = null
    private var valid = true

    fun create(recyclerView: RecyclerView): BrowseFeaturedRowTimerTask {
        // Clears any earlier schedule so that two loops never run at once.
        destroy()
        valid = true
        handler = Handler()
        reference = WeakReference(recyclerView)
        handler?.postDelayed(this, FEATURED_ROW_SCROLL_INTERVAL)
        return this
    }

    fun destroy() {
        valid = false
        handler?.removeCallbacks(this)
        reference = null
        handler = null
    }

    fun invalidate() {
        valid = false
    }

    override fun run() {
        // After destroy there is no reference, so the task ends without reposting.
        val rowReference = reference ?: run {
            handler?.removeCallbacks(this)
            return
        }
        val view = rowReference.get()
        if (view != null && valid) {
            val layoutManager = view.layoutManager as? SafeLinearLayoutManager
            layoutManager?.findFirstVisibleItemPosition()?.let { firstIndex ->
                val newIndex = firstIndex + 1
                val scroller = object : LinearSmoothScroller(view.context) {
                    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                        // This is milliseconds per pixel: at 480 dpi, 60 / 480 gives 0.125 ms per
                        // pixel.
                        return SMOOTH_SCROLL_SPEED / displayMetrics.densityDpi
                    }
                }
                scroller.targetPosition = newIndex
                layoutManager.startSmoothScroll(scroller)
            }
        }
        valid = true
        handler?.postDelayed(this, FEATURED_ROW_SCROLL_INTERVAL)
    }
}
