package tv.vhx.video

import android.view.View
import tv.vhx.extension.removeFromParent

internal class VideoDetailFragmentHandleForbiddenActionClosure1x1(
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
