package tv.vhx.video

internal class VideoDetailFragmentVhxVideoPlayerListenerOnStartedLoadingVideoClosure1x2(private val listener: VideoDetailFragmentVhxVideoPlayerListenerClosure): Runnable {

    // region Function
    override fun run() {
        listener.fragment.player?.controls?.onVideoPlayerStartedBuffering()
    }
    // endregion

}
