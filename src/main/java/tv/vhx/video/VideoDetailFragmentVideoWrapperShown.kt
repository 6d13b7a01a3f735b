/*
 * Runnable whose run does nothing, so the view is left unchanged.
 */
package tv.vhx.video

import android.view.View

class VideoDetailFragmentVideoWrapperShown(
		private val view: View
) : Runnable {
	override fun run() = Unit
}
