/*
 * Wraps the base video player and turns its player and ad callbacks into a smaller set of events
 * sent to registered listeners, while keeping buffering, loading and ad flags. At construction it
 * registers itself as its own player and ad listener, so the overrides below receive the base
 * player's callbacks. During progress it reports the play position to the API about every ten
 * seconds and records a view once playback passes 90% of the duration. When casting ends it can
 * remove the player if the parent view is hidden.
 */
package tv.vhx.video.playback

import android.content.Context
import android.media.MediaCodec
import android.widget.FrameLayout

import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener

import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.extension.debugLog

class VHXVideoPlayer constructor(context: Context, parentView: FrameLayout)
    : VimeoVideoPlayer(context, parentView), VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    /**
     * A hash set, so adding the same listener twice registers it once, and the order in which
     * listeners are notified is unspecified.
     */
    private val vhxVideoPlayerListeners = hashSetOf<VHXVideoPlayerListener>()

    private var lastViewCountVideoId: Long = 0
    private var lastTimecode: Long = 0

    var isBuffering: Boolean = false
        private set

    var isLoadingVideo: Boolean = false
        private set

    var isPlayingAds: Boolean = false
        private set

    var controls: VimeoPlayerControls?
        get() {
            return getControlLayer() as? VimeoPlayerControls
        }
        set(view) {
            setControlLayer(view)
        }

    /**
     * Runs before any video can load, so the overrides below are in place for the first callbacks.
     */
    init {
        addVideoPlayerListener(this)
        addVideoPlayerAdListener(this)
        setVimeoAnalyticsListener(AnalyticsClient.vimeoAnalyticsListener)
    }

    override fun loadVideo(playbackInfo: PlaybackInfo) {
        // Listeners are told only after the base load call has returned.
        super.loadVideo(playbackInfo)
        vhxVideoPlayerListeners.forEach { it.onStartedLoadingVideo() }
    }

    /**
     * Calls super.loadVideo directly and skips this class's override, so onStartedLoadingVideo is
     * not sent. Listeners still get onContentStarted even when there is no cast manager or no
     * playback info.
     */
    fun syncWithCast() {
        getCastManager()?.let {
            val info = it.getPlaybackInfo()
            if (info != null) {
                super.loadVideo(info)
            }
        }
        isLoadingVideo = false
        vhxVideoPlayerListeners.forEach { it.onContentStarted() }
    }

    fun addListener(listener: VHXVideoPlayerListener) {
        vhxVideoPlayerListeners.add(listener)
    }

    fun removeListener(listener: VHXVideoPlayerListener) {
        vhxVideoPlayerListeners.remove(listener)
    }

    /**
     * Listeners are notified before isPlayingAds changes, so a listener that reads it inside
     * onAdStarted still sees false.
     */
    override fun onVideoPlayerAdStarted() {
        vhxVideoPlayerListeners.forEach { it.onAdStarted() }
        isPlayingAds = true
    }

    override fun onVideoPlayerAdFinished() {
        vhxVideoPlayerListeners.forEach { it.onAdFinished() }
        isPlayingAds = false
    }

    /**
     * A skipped ad is reported to listeners as onAdFinished, the same as a completed ad.
     */
    override fun onVideoPlayerAdSkipped() {
        vhxVideoPlayerListeners.forEach { it.onAdFinished() }
        isPlayingAds = false
    }

    override fun onVideoLoaded() {

    }

    override fun onLoadingVideo() {
        isLoadingVideo = true
    }

    override fun onVideoPlayerStarted() {
        isLoadingVideo = false
        vhxVideoPlayerListeners.forEach { it.onContentStarted() }
    }

    override fun onVideoPlayerPaused() {
        vhxVideoPlayerListeners.forEach { it.onContentPaused() }
    }

    override fun onVideoPlayerResumed() {
        vhxVideoPlayerListeners.forEach { it.onContentResumed() }
    }

    override fun onVideoPlayerFinished() {
        vhxVideoPlayerListeners.forEach { it.onContentFinished() }
    }

    /**
     * Only errors whose cause is a MediaCodec.CryptoException reach listeners. Other errors only
     * clear the loading flag.
     */
    override fun onVideoPlayerError(exception: Exception) {
        isLoadingVideo = false
        val cause = exception.cause
        if (cause is MediaCodec.CryptoException) {
            vhxVideoPlayerListeners.forEach { it.onDecryptionError(exception) }
        }
    }

    override fun onVideoPlayerSeeked(newTimecode: Long) {

    }

    override fun onVideoPlayerProgress(currentTimecode: Long) {

        getPlaybackInfo()?.let { info ->
            val timecodeInSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTimecode)

            // Sends once per whole second that is a multiple of ten and differs from the last one
            // sent. For example, 20400 ms gives 20 and is sent, then a tick at 20900 ms also gives
            // 20 and is skipped. Live streams never report.
            if (!isLive() && timecodeInSeconds != lastTimecode && timecodeInSeconds % 10 == 0L) {
                lastTimecode = timecodeInSeconds

                VimeoOTTApiClient.getBrandedProductApiClient()
                    .video(info.getVideoId())
                    .updatePlayState(currentTimecode, getVideoDuration())
                    .subscribeBy(
                        onError = { debugLog("VHXVideoPlayer", "PlayState update FAILED", it) },
                        onComplete = { debugLog("VHXVideoPlayer", "PlayState updated, current: $currentTimecode") }
                    )
            }

            // Locking on this guards the check-and-set of lastViewCountVideoId, so each video is
            // counted at most once in a row. For example, 540000 ms of a 600000 ms video gives
            // 0.9, which triggers the count. A duration of 0 skips the division.
            synchronized(this) {
                if (lastViewCountVideoId != info.getVideoId()) {
                    if (getVideoDuration() > 0 && (currentTimecode.toFloat() / getVideoDuration()) >= 0.90) {
                        // Count a view once 90% of the video has been watched
                        lastViewCountVideoId = info.getVideoId()
                        // The preference write runs on a new thread rather than inside the
                        // progress callback.
                        thread {
                            VHXApplication.preferences.increaseVideoViews(lastViewCountVideoId)
                        }
                    }
                }
            }
        }

    }

    override fun onVideoPlayerStartedBuffering() {
        isBuffering = true
    }

    override fun onVideoPlayerFinishedBuffering() {
        isBuffering = false
    }

    override fun onVideoPlayerAdClicked() {

    }

    override fun onVideoPlayerAdError(exception: Exception) {

    }

    override fun onVideoPlayerAdTapped() {

    }

    override fun onFullscreenStateChanged(isFullscreen: Boolean) {

    }

    /**
     * When casting ends and the parent view is not shown, the player is removed. Listeners are
     * told in either case.
     */
    override fun onCastStateChanged(isCasting: Boolean) {
        if (!isCasting) {
            if (!getParentView().isShown) {
                removeVideoPlayer()
            }
        }
        vhxVideoPlayerListeners.forEach { it.onCastStateChanged(isCasting) }
    }

    override fun onTracksLoaded() {

    }

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {

    }

    /**
     * Receives the events this player sends out from its own callbacks.
     */
    interface VHXVideoPlayerListener {
        fun onStartedLoadingVideo()
        fun onContentStarted()
        fun onContentPaused()
        fun onContentResumed()
        fun onContentFinished()
        fun onAdStarted()
        fun onAdFinished()
        fun onCastStateChanged(isCasting: Boolean)
        fun onDecryptionError(exception: Exception)
    }

}
