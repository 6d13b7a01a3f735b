/*
 * Runnable that tells the fragment's player controls buffering started, if a player exists.
 */
package tv.vhx.video

internal class VideoDetailFragmentStartedBuffering(private val listener: VideoDetailFragmentPlayerListener): Runnable {

    // region Function
    override fun run() {
        listener.fragment.player?.controls?.onVideoPlayerStartedBuffering()
    }
    // endregion

}
