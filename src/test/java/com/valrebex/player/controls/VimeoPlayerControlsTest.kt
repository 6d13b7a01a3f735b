/*
 * Drives VimeoPlayerControls with a real VimeoVideoPlayer inside PlayerHarness and records each
 * listener call as a string in told. Each test sets a config and the next/previous flags, may
 * press buttons, then plays video 102 from near its end and waits on the main looper for the calls
 * it expects. The tests compare ordered slices of told, so the strings and their order are what is
 * checked.
 */
package com.valrebex.player.controls

import android.view.View
import com.valrebex.player.R
import com.valrebex.player.core.ListenerRecorder
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.PlayerHarness
import com.valrebex.player.core.VimeoVideoPlayer
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VimeoPlayerControlsTest {

    private lateinit var harness: PlayerHarness
    private lateinit var player: VimeoVideoPlayer
    private lateinit var controls: VimeoPlayerControls
    private val recorder = ListenerRecorder()
    /**
     * Synchronized, because the waits read it while callbacks add to it.
     */
    private val told: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val listener = object : VimeoPlayerControls.VimeoPlayerControlsListener {
        override fun setupContinuousPopupForNextMedia(continuousPopupView: ContinuousPopupView) {
            continuousPopupView.setTitle("The Lighthouse")
            // Each remaining-time tick is recorded, so the test can check the whole countdown.
            continuousPopupView.setOnRemainingTimeUpdatedListener { told += "remaining $it" }
            told += "popup"
        }

        override fun onSubtitlesAvailable() {
            told += "subtitles available"
        }

        override fun onSubtitlesButtonPressed() {
            told += "subtitles button"
        }

        override fun onVideoEnded(hasEnded: Boolean, playNext: Boolean) {
            told += "ended $playNext"
        }

        override fun onFullscreen(fullscreen: Boolean) {
            told += "fullscreen $fullscreen"
        }

        override fun goToNextMedia() {
            told += "next"
        }

        override fun goToPreviousMedia() {
            told += "previous"
        }

        override fun onControlsVisibilityChanged(isShowing: Boolean) {
        }

        override fun onError(exception: Exception) {
            told += "error"
        }
    }

    @Before
    fun setUp() {
        harness = PlayerHarness()
        player = VimeoVideoPlayer(harness.activity, harness.frame)
        player.addVideoPlayerListener(recorder)
        controls = VimeoPlayerControls(player, harness.activity)
        controls.setControlsListener(listener)
        // The controls hold the player, and the player holds them as its control layer; both links
        // are needed for events to reach the listener.
        player.controlLayer = controls
        // Signing in initialises the client that playNearTheEnd's loadInfo needs.
        harness.signIn("viewer@example.com")
    }

    @After
    fun tearDown() {
        player.removeVideoPlayer()
        harness.stop()
    }

    private fun playNearTheEnd() {
        // Starts 3000 ms into video 102, whose total time shows as 00:04, so the end comes about a
        // second later.
        player.loadVideo(PlaybackInfo.Builder(harness.loadInfo(102).playbackInfoBuilder.build()).setInitialTime(3000).build())
        player.startPlayback()
    }

    @Test
    fun withContinuousPlaybackTheNextMediaPlaysAfterTheCountdown() {
        // Both tests use the same config; they differ only in the next and previous flags.
        controls.config = VimeoPlayerControlsConfig(true, null, liveEventNotStartedMessage = "", liveEventFinishedMessage = "")
        controls.setHasNextMedia(true)
        playNearTheEnd()

        harness.waitUntil("the subtitles") { "subtitles available" in told }
        harness.waitUntil("the end") { "popup" in told }
        harness.waitUntil("the countdown") { told.any { it.startsWith("ended") } }

        // With a next media, the popup counts down from 5 to 0 before the end is reported with
        // playNext true.
        assertEquals(listOf("remaining 5", "remaining 4", "remaining 3", "remaining 2", "remaining 1", "remaining 0", "ended true"),
            told.filter { it.startsWith("remaining") || it.startsWith("ended") })
    }

    @Test
    fun withoutANextMediaTheEndIsToldAtOnceAndTheButtonsGoToTheApp() {
        controls.config = VimeoPlayerControlsConfig(true, null, liveEventNotStartedMessage = "", liveEventFinishedMessage = "")
        controls.setHasPreviousMedia(true)
        // Without a next media, the next button is hidden.
        assertEquals(View.GONE, controls.view.findViewById<View>(R.id.next_button)!!.visibility)
        controls.view.findViewById<View>(R.id.previous_button)!!.performClick()
        controls.view.findViewById<View>(R.id.subtitles_button)!!.performClick()
        controls.view.findViewById<View>(R.id.fullscreen_button)!!.performClick()
        playNearTheEnd()

        harness.waitUntil("the end") { "ended false" in told }
        assertTrue("popup" !in told)
        // The presses happen before playback, so their calls lead the list in the order pressed.
        assertEquals(listOf("previous", "subtitles button", "fullscreen true"), told.take(3))
    }
}
