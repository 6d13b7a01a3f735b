/*
 * Passes the video player's events on to the detail fragment. When content starts or resumes, an
 * ad starts or the cast state changes, it clears the fragment's pending timeout callbacks. It also
 * hides the error message, shows the video wrapper, and posts the buffering step and decryption
 * errors to the UI. Paused, finished and ad-finished events do nothing.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.video.playback.VHXVideoPlayer

class VideoDetailFragmentPlayerListener(internal val fragment: VideoDetailFragment) : VHXVideoPlayer.VHXVideoPlayerListener {

    override fun onStartedLoadingVideo() {
        fragment.video_wrapper?.post(VideoDetailFragmentStartedBuffering(this))
    }

    override fun onContentStarted() {
        // Passing null removes every pending callback and message from the handler.
        fragment.timeoutHandler.removeCallbacksAndMessages(null)
        fragment.hideErrorMessage()
        // The wrapper is shown again only when it is hidden or not fully opaque.
        if (fragment.video_wrapper?.visibility != View.VISIBLE || fragment.video_wrapper?.alpha != 1f) {
            fragment.showVideoWrapper()
        }
    }

    override fun onContentPaused() {
    }

    override fun onContentResumed() {
        fragment.timeoutHandler.removeCallbacksAndMessages(null)
    }

    override fun onContentFinished() {
    }

    override fun onAdStarted() {
        fragment.timeoutHandler.removeCallbacksAndMessages(null)
        fragment.showVideoWrapper()
    }

    override fun onAdFinished() {
    }

    override fun onCastStateChanged(isCasting: Boolean) {
        fragment.timeoutHandler.removeCallbacksAndMessages(null)
        fragment.hideErrorMessage()
    }

    override fun onDecryptionError(exception: Exception) {
        fragment.activity?.runOnUiThread { VideoDetailFragmentDecryptionError(this, exception).invoke() }
    }
}
