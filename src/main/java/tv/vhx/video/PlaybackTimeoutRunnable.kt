/*
 * Reports a TimeoutException to the fragment player's controls, doing nothing if either is null.
 */
package tv.vhx.video

import java.util.concurrent.TimeoutException

internal class PlaybackTimeoutRunnable(private val action: VideoDetailFragmentErrorAction) : Runnable {
    override fun run() {
        action.fragment.player?.controls?.onVideoPlayerError(TimeoutException())
    }
}
