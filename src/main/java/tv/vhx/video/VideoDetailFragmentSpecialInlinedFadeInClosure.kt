package tv.vhx.video

import android.view.View

class VideoDetailFragmentSpecialInlinedFadeInClosure(
		private val view: View
) : Runnable {
	override fun run() = Unit
}
