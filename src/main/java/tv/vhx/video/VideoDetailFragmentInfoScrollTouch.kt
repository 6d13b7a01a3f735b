package tv.vhx.video

import android.view.MotionEvent
import android.view.View

/**
 * Returning true keeps the touch from the view, so it cannot scroll while expanded is false.
 */
internal class VideoDetailFragmentInfoScrollTouch(
		private val expanded: Boolean
) : View.OnTouchListener {
	// Touches are consumed unless the description is always expanded
	override fun onTouch(view: View, event: MotionEvent): Boolean = !expanded
}
