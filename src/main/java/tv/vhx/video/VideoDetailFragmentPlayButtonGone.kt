/*
 * Runnable that hides the given image button and removes it from layout.
 */
package tv.vhx.video

import android.view.View
import android.widget.ImageView

internal class VideoDetailFragmentPlayButtonGone(
		private val btn: ImageView
) : Runnable {
	override fun run() {
		btn.visibility = View.GONE
	}
}
