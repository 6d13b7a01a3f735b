package com.valrebex.player.live

import android.os.Handler
import android.os.Looper
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.vhx.ForbiddenException
import com.valrebex.player.vhx.model.VHXVideoInfo

/**
 * Manages the loading of VHX videos for [VimeoVideoPlayer]. This class will monitor the current status of a
 * stream and attempt to reload the stream if a status change has been detected.
 */
class VHXLiveStreamManager(
    private val vimeoVideoPlayer: VimeoVideoPlayer,
    private val messageHandler: ((event: LiveEvent) -> Unit)? = null
) : VimeoVideoPlayerListener {

    private val mainHandler = Handler(Looper.getMainLooper())

    private var currentTask: VHXLiveVideoStatusTask? = null

    private var videoInfo: VHXVideoInfo? = null

    /**
     * The [VimeoVideoPlayer] clients can implement this callback which would allow a way to create the [PlaybackInfo]
     * that will be used to start the [VHXVideoInfo].
     */
    var onBuildingPlaybackInfo: ((VHXVideoInfo) -> PlaybackInfo)? = null

    /**
     * Load a VHX video and monitor for live stream status changes.
     */
    fun loadVHXVideo(videoInfo: VHXVideoInfo) {
        this.videoInfo = videoInfo
        // Only an explicit false counts as on-demand, so a null isLiveStream goes through the live
        // branch.
        if (videoInfo.isLiveStream == false) {
            val playbackInfo = onBuildingPlaybackInfo?.invoke(videoInfo) ?: videoInfo.getPlaybackInfoBuilder().build()
            vimeoVideoPlayer.updateVideo(playbackInfo)
        } else {
            when {
                videoInfo.liveStatus == VHXVideoInfo.LiveStatus.PENDING -> {
                    dispatchEvent(LiveEvent.NotStarted())
                    startTrackingStatus()
                }
                videoInfo.liveStatus == VHXVideoInfo.LiveStatus.ENDED -> {
                    dispatchEvent(LiveEvent.Ended())
                }
                // An empty quality list is treated as a disconnect even when the status looks
                // playable, so the player is never handed a stream with no sources.
                videoInfo.liveStatus == VHXVideoInfo.LiveStatus.DISCONNECTED || videoInfo.allVideoQualities.isEmpty() -> {
                    dispatchEvent(LiveEvent.Disconnected())
                    startTrackingStatus()
                }
                else -> {
                    dispatchEvent(LiveEvent.Ready())
                    val playbackInfo = onBuildingPlaybackInfo?.invoke(videoInfo)
                        ?: videoInfo.getPlaybackInfoBuilder().build()
                    vimeoVideoPlayer.updateVideo(playbackInfo)
                    // Only a STARTED stream keeps being polled, passing ignoreStarted because
                    // playback already reflects that status. Any other status reaching this branch
                    // loads without further polling.
                    if (videoInfo.liveStatus == VHXVideoInfo.LiveStatus.STARTED) {
                        startTrackingStatus(ignoreStarted = true)
                    }
                }
            }
        }
    }

    /**
     * Stops any running task first so only one poll is ever active. When ignoreEndedLive is true,
     * every successful result goes back through loadVHXVideo. When it is false, only a STARTED
     * result reloads and anything else is reported as Ended.
     */
    private fun startTrackingStatus(ignoreEndedLive: Boolean = true, ignoreStarted: Boolean = false) {
        // Returns without tracking if no video has been loaded yet.
        val videoInfo = this.videoInfo ?: return
        currentTask?.stop()
        currentTask = VHXLiveVideoStatusTask(videoInfo, ignoreStarted) { result ->
            when (result) {
                is VHXLiveVideoStatusTask.Result.Success -> {
                    if (ignoreEndedLive || result.vhxVideoInfo.liveStatus == VHXVideoInfo.LiveStatus.STARTED) {
                        loadVHXVideo(result.vhxVideoInfo)
                    } else {
                        dispatchEvent(LiveEvent.Ended())
                    }
                }
                is VHXLiveVideoStatusTask.Result.Failure -> {
                    // Reports the status captured when tracking began, because a failed poll has
                    // no newer status to give.
                    dispatchEvent(
                        LiveEvent.NoFileFound(
                            videoInfo.liveStatus,
                            VHXLiveStreamPlaybackFailedException(throwable = result.throwable)
                        )
                    )
                }
            }
        }.also {
            it.start()
        }
    }

    /**
     * Removes this class as a [VimeoVideoPlayerListener] and stops tracking any live status changes.
     */
    fun destroy() {
        // Posts already queued on mainHandler are not removed, so events may still arrive after
        // this.
        vimeoVideoPlayer.removeVideoPlayerListener(this)
        currentTask?.stop()
    }

    override fun onCastStateChanged(isCasting: Boolean) {
        // NO-OP
    }

    override fun onFullscreenStateChanged(isFullscreen: Boolean) {
        // NO-OP
    }

    override fun onLoadingVideo() {
        // NO-OP
    }

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {
        // NO-OP
    }

    override fun onTracksLoaded() {
        // NO-OP
    }

    override fun onVideoLoaded() {
        // NO-OP
    }

    override fun onVideoPlayerFinishedBuffering() {
        // NO-OP
    }

    override fun onVideoPlayerPaused() {
        // NO-OP
    }

    override fun onVideoPlayerProgress(currentTimecode: Long) {
        // NO-OP
    }

    override fun onVideoPlayerSeeked(newTimecode: Long) {
        // NO-OP
    }

    override fun onVideoPlayerStarted() {
        // An unknown videoInfo counts as live, matching the null handling in loadVHXVideo.
        if (videoInfo?.isLiveStream != false) vimeoVideoPlayer.seekToDefaultPosition()
    }

    override fun onVideoPlayerResumed() {
        if (videoInfo?.isLiveStream != false) vimeoVideoPlayer.seekToDefaultPosition()
    }

    override fun onVideoPlayerStartedBuffering() {
        // NO-OP
    }

    override fun onVideoPlayerFinished() {
        if (videoInfo?.liveStatus == VHXVideoInfo.LiveStatus.ENDED) {
            dispatchEvent(LiveEvent.Ended())
        } else {
            dispatchEvent(LiveEvent.Disconnected())
            // The player finished but the status was not ENDED, so polling uses ignoreEndedLive =
            // false and the stream reloads only if it comes back STARTED.
            startTrackingStatus(ignoreEndedLive = false)
        }
    }

    override fun onVideoPlayerError(exception: Exception?) {
        // Restart live status tracking if we were not trying to load a restricted live stream
        if (exception !is ForbiddenException
            && videoInfo?.liveStatus in setOf(VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED)
        ) {
            startTrackingStatus()
        }
        // The error event is sent whether or not tracking restarts.
        dispatchEvent(LiveEvent.PlaybackError(videoInfo?.liveStatus, exception))
    }

    /**
     * Posts to the main looper, so messageHandler runs on the main thread whatever thread called
     * this, and after the current call returns.
     */
    internal fun dispatchEvent(liveEvent: LiveEvent) = mainHandler.post {
        messageHandler?.invoke(liveEvent)
    }

    /**
     * Each instance represents an event that is sent through the [messageHandler] callback
     */
    sealed class LiveEvent {
        class Ready : LiveEvent()
        class Ended : LiveEvent()
        class Disconnected : LiveEvent()
        class NotStarted : LiveEvent()
        class NoFileFound(val liveStatus: VHXVideoInfo.LiveStatus?, val error: Exception?) : LiveEvent()
        class PlaybackError(val liveStatus: VHXVideoInfo.LiveStatus?, val error: Exception?) : LiveEvent()
    }
}

/**
 * Loads a VHX live stream into the [VimeoVideoPlayer] and monitors for changes in its live status.
 *
 * @param videoInfo             The [VHXVideoInfo] to load.
 * @param buildPlaybackInfoCallback A callback to implement in order to build a [PlaybackInfo] that will be used
 * to initialize the [VHXVideoInfo].
 * @param messageHandler    A callback to receive [VHXLiveStreamManager.LiveEvent] events that occur while
 * monitoring the live stream status.
 * @return An instance of [VHXLiveStreamManager] that manages the loading and monitoring of live stream videos.
 */
fun VimeoVideoPlayer.loadVHXLiveVideo(
    videoInfo: VHXVideoInfo,
    buildPlaybackInfoCallback: ((VHXVideoInfo) -> PlaybackInfo)? = null,
    messageHandler: ((event: VHXLiveStreamManager.LiveEvent) -> Unit)? = null
): VHXLiveStreamManager {
    val liveStreamManager = VHXLiveStreamManager(this, messageHandler)
    liveStreamManager.onBuildingPlaybackInfo = buildPlaybackInfoCallback
    // Registered before the video is loaded so player callbacks from this load reach the manager.
    this.addVideoPlayerListener(liveStreamManager)
    val playbackInfo = buildPlaybackInfoCallback?.invoke(videoInfo) ?: videoInfo.getPlaybackInfoBuilder().build()
    this.loadVideo(playbackInfo)
    // For an on-demand or ready live video this calls updateVideo again with a freshly built
    // PlaybackInfo, after the loadVideo above.
    liveStreamManager.loadVHXVideo(videoInfo)
    return liveStreamManager
}
