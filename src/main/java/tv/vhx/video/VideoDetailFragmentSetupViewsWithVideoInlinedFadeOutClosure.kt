package tv.vhx.video

import android.view.View

class VideoDetailFragmentSetupViewsWithVideoInlinedFadeOutClosure(
    private val fadeOutView: View,
    private val setupViews: () -> Unit
) : Runnable {
    override fun run() {
        setupViews()
    }
}
