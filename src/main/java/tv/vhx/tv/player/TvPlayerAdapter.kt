/*
 * Bridges leanback's PlayerAdapter to VimeoVideoPlayer. Commands from the glue (play, pause, seek,
 * next) go to the player, and one listener forwards the player's events back to leanback's
 * callback. loadVideo builds the playback info, marks the adapter unprepared and starts playback,
 * then onVideoLoaded marks it prepared and announces the duration. InfoProvider decides the
 * quality and whether the skip actions are offered. The listener is attached at construction, and
 * the player is removed when the host detaches.
 */
package tv.vhx.tv.player

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.findFragment
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlayerAdapter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.vhx.model.VHXVideoInfo
import com.valrebex.player.vhx.model.VHXVideoQuality
import tv.vhx.VHXApplication

/**
 * Leanback's player over the library's [VimeoVideoPlayer], drawn in [frame].
 */
class TvPlayerAdapter(private val frame: FrameLayout, private val info: InfoProvider) : PlayerAdapter() {

    /**
     * Consulted afresh each time: getQuality on every loadVideo, and the two has* checks on every
     * getSupportedActions.
     */
    interface InfoProvider {
        fun getQuality(): VHXVideoQuality?
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
    }

    val player = VimeoVideoPlayer(frame.context, frame)

    val customAdControlsContainer: ViewGroup?
        get() = player.customAdControlsContainer

    /**
     * False from construction and from each loadVideo until that video's onVideoLoaded; isPrepared
     * reports it.
     */
    private var prepared = false

    private val listener = object : VimeoVideoPlayerListener {
        override fun onCastStateChanged(isCasting: Boolean) = Unit

        override fun onFullscreenStateChanged(isFullscreen: Boolean) = Unit

        override fun onLoadingVideo() = Unit

        override fun onVideoLoaded() {
            prepared = true
            callback.onPreparedStateChanged(this@TvPlayerAdapter)
            // getDuration reads the player's duration, so it is announced only once the video has
            // loaded.
            callback.onDurationChanged(this@TvPlayerAdapter)
        }

        // The text track chosen for this video before, once its tracks are known
        override fun onTracksLoaded() {
            // Without playback info there is no video to match a saved track against, so nothing
            // is selected.
            val playbackInfo = player.playbackInfo ?: return
            // Passes the video's subtitles and its first closed-caption track, or null, to the
            // saved preference lookup.
            player.selectedTextTrackId = VHXApplication.preferences.getTextTrackId(
                playbackInfo.videoId,
                playbackInfo.subtitles,
                player.textTracks.firstOrNull { it.isClosedCaption }
            )
        }

        override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) = Unit

        override fun onVideoPlayerStarted() = callback.onPlayStateChanged(this@TvPlayerAdapter)

        override fun onVideoPlayerPaused() = callback.onPlayStateChanged(this@TvPlayerAdapter)

        override fun onVideoPlayerResumed() = callback.onPlayStateChanged(this@TvPlayerAdapter)

        override fun onVideoPlayerFinished() {
            // Reports the stopped play state before reporting completion.
            callback.onPlayStateChanged(this@TvPlayerAdapter)
            callback.onPlayCompleted(this@TvPlayerAdapter)
        }

        override fun onVideoPlayerStartedBuffering() = callback.onBufferingStateChanged(this@TvPlayerAdapter, true)

        override fun onVideoPlayerFinishedBuffering() = callback.onBufferingStateChanged(this@TvPlayerAdapter, false)

        override fun onVideoPlayerProgress(currentTimecode: Long) = callback.onCurrentPositionChanged(this@TvPlayerAdapter)

        override fun onVideoPlayerSeeked(newTimecode: Long) = callback.onCurrentPositionChanged(this@TvPlayerAdapter)

        // The error code is always 0, and the message may be null.
        override fun onVideoPlayerError(exception: Exception) = callback.onError(this@TvPlayerAdapter, 0, exception.message)
    }

    init {
        player.addVideoPlayerListener(listener)
    }

    /** Loads the video (in the quality the fragment asks for, else the adaptive one) and plays it. */
    fun loadVideo(videoInfo: VHXVideoInfo, configureBuilder: ((PlaybackInfo.Builder) -> Unit)?) {
        val builder = info.getQuality()?.let { videoInfo.getPlaybackInfoBuilder(it) } ?: videoInfo.playbackInfoBuilder
        // The caller's changes apply on top of the builder chosen by quality, before build.
        configureBuilder?.invoke(builder)
        // Marked unprepared, and the glue told so, before loading; the adapter stays unprepared
        // until onVideoLoaded for the new video.
        prepared = false
        callback.onPreparedStateChanged(this)
        player.loadVideo(builder.build())
        player.startPlayback()
    }

    override fun isPrepared(): Boolean = prepared

    override fun play() = player.play()

    override fun pause() = player.pause()

    override fun isPlaying(): Boolean = player.isPlaying

    /**
     * A negative duration from the player reads as 0.
     */
    override fun getDuration(): Long = player.videoDuration.coerceAtLeast(0)

    override fun getCurrentPosition(): Long = player.currentTimecode

    /**
     * Reporting the current position means the bar shows no buffered span ahead of playback.
     */
    override fun getBufferedPosition(): Long = player.currentTimecode

    /**
     * Negative targets clamp to 0; there is no upper clamp here.
     */
    override fun seekTo(positionInMs: Long) = player.seekToTime(positionInMs.coerceAtLeast(0))

    override fun fastForward() = seekTo(player.currentTimecode + SEEK_STEP_MS)

    /**
     * Steps are 10 seconds. At 4000 ms, a rewind asks for -6000, which seekTo clamps to 0.
     */
    override fun rewind() = seekTo(player.currentTimecode - SEEK_STEP_MS)

    /** Plays the first Up Next video, as its card would. */
    override fun next() {
        // findFragment throws if frame is not inside a TvPlaybackFragment's view.
        val fragment = frame.findFragment<TvPlaybackFragment>()
        // Does nothing while Up Next is unloaded or empty.
        fragment.model.upNextVideosLiveData.value?.firstOrNull()?.let { fragment.loadVideo(it.id, it.upNextCollection?.id) }
    }

    /**
     * Play/pause, rewind and fast forward are always offered; the skip actions only when the
     * provider allows them.
     */
    override fun getSupportedActions(): Long {
        var actions = PlaybackBaseControlGlue.ACTION_PLAY_PAUSE.toLong() or
            PlaybackBaseControlGlue.ACTION_REWIND.toLong() or
            PlaybackBaseControlGlue.ACTION_FAST_FORWARD.toLong()
        if (info.hasPreviousMedia()) actions = actions or PlaybackBaseControlGlue.ACTION_SKIP_TO_PREVIOUS.toLong()
        if (info.hasNextMedia()) actions = actions or PlaybackBaseControlGlue.ACTION_SKIP_TO_NEXT.toLong()
        return actions
    }

    override fun onDetachedFromHost() {
        player.removeVideoPlayer()
    }

    private companion object {
        const val SEEK_STEP_MS = 10_000L
    }
}
