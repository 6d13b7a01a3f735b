/*
 * Runnable wrapper that invokes the supplied setupViews callback when run.
 */
package tv.vhx.video

import android.view.View

class VideoDetailFragmentSetupAfterFadeOut(
    private val fadeOutView: View,
    private val setupViews: () -> Unit
) : Runnable {
    override fun run() {
        setupViews()
    }
}
