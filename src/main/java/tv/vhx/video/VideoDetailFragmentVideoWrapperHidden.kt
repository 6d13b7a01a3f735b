/*
 * Runnable that makes the view invisible while it keeps its layout space.
 */
package tv.vhx.video

import android.view.View

class VideoDetailFragmentVideoWrapperHidden(
		private val view: View
) : Runnable {
	override fun run() {
		view.visibility = View.INVISIBLE
	}
}
