/*
 * Wraps a lambda as a Runnable that calls the supplied end action when run.
 */
package tv.vhx.video

import android.view.View

class VideoDetailFragmentExpandAfterFadeIn(
		private val view: View,
		private val endAction: () -> Unit
) : Runnable {
	override fun run() {
		endAction()
	}
}
