/*
 * Builds what the player tests share before any player exists: AVC and AAC decoders registered
 * with Robolectric's codec shadows, a themed activity whose content is a FrameLayout, and an
 * ApiReplacement server. signIn then initialises VHXClient against that server with the stored
 * token, which loadInfo and the player's own fetches need. waitUntil advances the main looper in
 * small steps until a condition holds, so player callbacks and timers run while a test waits.
 * ListenerRecorder logs player events as strings for the tests to assert on.
 */
package com.valrebex.player.core

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import tv.vhx.ApiReplacement
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * What the player tests share: the API replacement, the player's client signed in, an activity
 * whose FrameLayout holds the player, the device's decoders (plain stand-ins that pass the
 * samples through) and waiting on the main looper.
 */
class PlayerHarness {

    /**
     * A property initializer, so the server starts before the init block registers decoders.
     */
    val api = ApiReplacement()
    val activity: AppCompatActivity
    val frame: FrameLayout

    init {
        // Registered before any player is built, so the player finds these names in the codec
        // list.
        registerDecoder("exotest.video.avc", MediaFormat.MIMETYPE_VIDEO_AVC,
            CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel62)
        registerDecoder("exotest.audio.aac", MediaFormat.MIMETYPE_AUDIO_AAC,
            CodecProfileLevel.AACObjectLC, 0)
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup, which creates the activity with it.
        controller.get().setTheme(R.style.Theme_VHX_Dark)
        activity = controller.setup().visible().get()
        frame = FrameLayout(activity)
        activity.setContentView(frame)
    }

    private fun registerDecoder(name: String, mimeType: String, profile: Int, level: Int) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mimeType) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setProfileLevels(arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level }))
            .apply {
                // Only video decoders get a color format.
                if (mimeType.startsWith("video/")) {
                    setColorFormats(intArrayOf(android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                }
            }
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
        // The decoder copies each input buffer to its output unchanged.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(150_000, 150_000) { input, output -> output.put(input) })
    }

    /** Signs the customer in and points the player's client at the replacement with their token. */
    fun signIn(email: String) {
        api.signIn(email)
        // api.signIn stores the customer's token in the preferences, and this line reads it back.
        VHXClient.initWithAccessToken(VHXApplication.preferences.accessToken, api.server.baseUrl()) { null }
    }

    fun loadInfo(videoId: Long): VHXVideoInfo {
        // Blocks for at most 10 s; a fetch failure comes back from get wrapped in an
        // ExecutionException.
        val result = CompletableFuture<VHXVideoInfo>()
        VHXClient.getInstance()!!.loadVHXVideoInfo(videoId, object : FetchListener<VHXVideoInfo> {
            override fun onSuccess(value: VHXVideoInfo) {
                result.complete(value)
            }

            override fun onFailure(error: Throwable) {
                result.completeExceptionally(error)
            }
        })
        return result.get(10, TimeUnit.SECONDS)
    }

    /** What a test tells of its state when a wait times out. */
    var describe: () -> String = { "" }

    /** Runs the main looper (and so the player's clock) until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The timeout counts wall-clock time, while each pass advances the looper by 10 ms, so the
        // two clocks can drift apart.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${describe()}" }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            // The short sleep gives work on other threads time to progress between passes.
            Thread.sleep(2)
        }
    }

    fun stop() {
        api.stop()
    }
}

/** Records the events a player sends to its listeners, by name. */
class ListenerRecorder : VimeoVideoPlayerListener {
    /**
     * Synchronized, because tests read it in waits while the player adds to it.
     */
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    var error: Exception? = null

    override fun onCastStateChanged(isCasting: Boolean) {
        events += "cast $isCasting"
    }

    override fun onFullscreenStateChanged(isFullscreen: Boolean) {
        events += "fullscreen $isFullscreen"
    }

    override fun onLoadingVideo() {
        events += "loading"
    }

    override fun onVideoLoaded() {
        events += "loaded"
    }

    override fun onTracksLoaded() {
        events += "tracks"
    }

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {
        events += "subtitle $currentSubtitleTrackIndex"
    }

    override fun onVideoPlayerStarted() {
        events += "started"
    }

    override fun onVideoPlayerPaused() {
        events += "paused"
    }

    override fun onVideoPlayerResumed() {
        events += "resumed"
    }

    override fun onVideoPlayerFinished() {
        events += "finished"
    }

    override fun onVideoPlayerStartedBuffering() {
        events += "buffering"
    }

    override fun onVideoPlayerFinishedBuffering() {
        events += "buffered"
    }

    override fun onVideoPlayerProgress(currentTimecode: Long) {
    }

    override fun onVideoPlayerSeeked(newTimecode: Long) {
        events += "seeked $newTimecode"
    }

    override fun onVideoPlayerError(exception: Exception) {
        // Keeps the latest error along with its event.
        error = exception
        events += "error"
    }
}
