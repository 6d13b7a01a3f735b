package tv.vhx.video

import android.view.View
import android.widget.ImageView

internal class VideoDetailFragmentHidePlayButtonClosure1x1(
		private val btn: ImageView
) : Runnable {
	override fun run() {
		btn.visibility = View.GONE
	}
}
