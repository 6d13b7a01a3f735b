package tv.vhx.video

/**
 * Retry action of the error view: disconnects a cast session, starts the player, retries the
 * stream, or reloads from the start.
 */
internal class VideoDetailFragmentErrorAction(val fragment: VideoDetailFragment) : () -> Unit {
    override fun invoke() {
        fragment.hideErrorMessage()

        val errorView = fragment.video_error_view
        // Unless casting, a timeout never takes the start or retry paths; it always reloads from
        // the beginning.
        val isTimeout = errorView?.getErrorType() == VideoErrorView.ErrorType.TIMEOUT

        if (fragment.isConnectedToChromecast()) {
            // disconnect the cast session
            fragment.castManager?.disconnect()
        } else if (!fragment.started && !isTimeout) {
            // player isn't started yet, start from the beginning
            fragment.startPlayer()
        } else {
            // check for copy of current playback info
            val currentPlaybackInfo =
                if (fragment.player != null) fragment.player?.getPlaybackInfo() else null
            // A plain retry needs a URL in the current player's playback info; without one the
            // video is reloaded.
            val url = if (fragment.player != null && currentPlaybackInfo != null) {
                currentPlaybackInfo.getUrl()
            } else {
                null
            }
            if (url != null && !isTimeout) {
                // player is started and has playback info, retry current stream
                fragment.player?.retry()
            } else {
                // otherwise play from the beginning
                fragment.started = false

                // reload the player and start playback again if existing playback info is available
                currentPlaybackInfo?.let { playbackInfo ->
                    fragment.player?.loadVideo(playbackInfo)
                    fragment.player?.startPlayback()

                    // report a timeout if playback doesn't start within the timeout window (not for live streams)
                    val timeoutHandler = fragment.timeoutHandler.takeIf {
                        // A null video counts as live here, so no timeout is posted.
                        fragment.video?.isLiveStream()?.not() ?: false
                    }
                    // onContentStarted and onContentResumed remove this timeout once playback
                    // begins.
                    timeoutHandler?.postDelayed(
                        PlaybackTimeoutRunnable(this@VideoDetailFragmentErrorAction),
                        fragment.startPlaybackTimeout
                    )
                }
            }
        }
    }
}
