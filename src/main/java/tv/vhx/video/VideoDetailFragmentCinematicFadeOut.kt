/*
 * Fades the view to fully transparent over 300 ms, then detaches it from its parent once the
 * animation ends.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.extension.removeFromParent

internal class VideoDetailFragmentCinematicFadeOut(
		private val view: View
) : Runnable {
	override fun run() {
		view.animate()
				.alpha(0f)
				.setDuration(300)
				.withEndAction { view.removeFromParent() }
				.start()
	}
}
