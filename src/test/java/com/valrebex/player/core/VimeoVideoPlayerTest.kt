/*
 * Plays video 102 and live video 401 through a VimeoVideoPlayer with a DefaultControlLayer inside
 * PlayerHarness, served by the API replacement. The tests check listener events, control views and
 * ExoPlayer state. Most tests load storm(), start playback and wait on recorder events while the
 * harness runs the main looper. chooseInDialog presses a control button and picks an item in the
 * dialog it opens. describe puts the events, timecode, track selections and cues into any timeout
 * message.
 */
package com.valrebex.player.core

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.PlayerView
import com.valrebex.player.R
import com.valrebex.player.layer.DefaultControlLayer
import com.valrebex.player.live.VHXLiveStreamManager
import com.valrebex.player.live.loadVHXLiveVideo
import com.valrebex.player.vhx.ForbiddenException
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class VimeoVideoPlayerTest {

    private lateinit var harness: PlayerHarness
    private lateinit var player: VimeoVideoPlayer
    private lateinit var controls: DefaultControlLayer
    private val recorder = ListenerRecorder()

    @Before
    fun setUp() {
        harness = PlayerHarness()
        player = VimeoVideoPlayer(harness.activity, harness.frame)
        controls = DefaultControlLayer(player)
        player.controlLayer = controls
        player.addVideoPlayerListener(recorder)
        // The ExoPlayer is reached through the PlayerView the player adds to the frame; the chain
        // is null-safe because any part may be missing before loading.
        harness.describe = {
            val exo = harness.frame.children.filterIsInstance<PlayerView>().firstOrNull()?.player
            "${recorder.events} ${recorder.error} at ${player.currentTimecode}; state ${exo?.playbackState} " +
                "${exo?.currentTrackSelections?.all?.map { it?.getFormat(0)?.id }} cues ${exo?.currentCues?.map { it.text }}"
        }
    }

    @After
    fun tearDown() {
        player.removeVideoPlayer()
        harness.stop()
    }

    /** Video 102 as the app builds it, from the start. */
    private fun storm(): PlaybackInfo {
        // Signs in first, since loadInfo needs an initialised client.
        harness.signIn("viewer@example.com")
        val info = harness.loadInfo(102)
        // Copies the app's playback info but starts at 0, overriding the resume point the info
        // carries (310 000 ms in VHXClientTest).
        return PlaybackInfo.Builder(info.playbackInfoBuilder.build()).setInitialTime(0).build()
    }

    @Test
    fun playsAVideoWithItsControls() {
        player.loadVideo(storm())
        player.startPlayback()
        harness.waitUntil("playing") { "started" in recorder.events }

        assertTrue(player.isPlaying())
        assertEquals("00:04", controls.view.findViewById<TextView>(R.id.video_total_time)!!.text.toString())
        assertEquals(listOf("adaptive", "1080p"), player.videoQualityOptions.toList())
        // Two subtitle tracks come first and one closed caption track last.
        assertEquals(listOf("English", "Spanish", "CC"), player.textTracks.map { it.name })
        assertNull(recorder.error)
    }

    private fun <T : View> view(id: Int): T = controls.view.findViewById<T>(id)!!

    private fun exoPlayer(): Player = harness.frame.children.filterIsInstance<PlayerView>().single().player!!

    /** Taps a button of the controls, then the item of the dialog it opens; gives the dialog's items. */
    private fun chooseInDialog(button: Int, item: String): List<String> {
        view<View>(button).performClick()
        // Idling lets the dialog appear before it is read.
        ShadowLooper.idleMainLooper()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        list.performItemClick(list, items.indexOf(item), 0)
        // The 300 ms of looper time let the choice take effect before the caller checks it.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        return items
    }

    @Test
    fun theSubtitleChosenInTheControlsIsShownAndNoneHidesIt() {
        player.loadVideo(storm())
        harness.waitUntil("text tracks") { "tracks" in recorder.events }
        val cuesShown: MutableList<String> = Collections.synchronizedList(mutableListOf())
        exoPlayer().addListener(object : Player.Listener {
            override fun onCues(cues: List<Cue>) {
                cuesShown += cues.map { it.text.toString() }
            }
        })

        // The subtitle dialog lists None first, then the tracks in the player's order.
        assertEquals(listOf("None", "English", "Spanish", "CC"), chooseInDialog(R.id.subtitles_button, "English"))
        assertEquals("English", player.selectedTextTrack?.name)
        assertTrue(view<View>(R.id.subtitles_button).isSelected)
        player.startPlayback()
        harness.waitUntil("the end") { "finished" in recorder.events }
        // Either cue text passes, because the test only needs some English cue to have been shown.
        assertTrue(cuesShown.toString(), cuesShown.any { it == "[thunder]" || it == "Keep the lamp burning." })

        chooseInDialog(R.id.subtitles_button, "None")
        assertNull(player.selectedTextTrack)
        assertFalse(view<View>(R.id.subtitles_button).isSelected)
        cuesShown.clear()
        // Replays from 0 with no track selected, so no cue may appear this time.
        player.seekToTime(0)
        player.play()
        harness.waitUntil("the end again") { recorder.events.count { it == "finished" } == 2 }
        assertEquals(emptyList<String>(), cuesShown)
    }

    @Test
    fun aQualityChosenInTheControlsIsLoadedAtTheCurrentTime() {
        player.loadVideo(storm())
        player.startPlayback()
        harness.waitUntil("playing") { "started" in recorder.events }
        player.pause()
        // Paused at 1500 ms, so the test can check that the reload keeps that position.
        player.seekToTime(1500)

        assertEquals(listOf("adaptive", "1080p"), chooseInDialog(R.id.video_quality_button, "1080p"))
        harness.waitUntil("the 1080p file loaded") {
            // A quality change loads the video again, so a second loaded event together with
            // STATE_READY marks the switch.
            recorder.events.count { it == "loaded" } == 2 && exoPlayer().playbackState == Player.STATE_READY
        }
        assertEquals(1, player.selectedVideoQualityIndex)
        assertEquals(1500L, player.currentTimecode)
        // The 1080p quality is a progressive MP4 that the player fetches from the server.
        assertTrue(harness.api.server.requests().any { it.startsWith("GET /media/sample.mp4") })

        player.play()
        harness.waitUntil("the 1080p file playing") { recorder.events.count { it == "started" } == 2 }
    }

    @Test
    fun seekingPlaysOnFromTheNewTimeToTheEnd() {
        player.loadVideo(storm())
        player.startPlayback()
        harness.waitUntil("playing") { "started" in recorder.events }

        player.seekToTime(3000)
        // The seek event is checked without a wait, so it is sent at once.
        assertTrue("seeked 3000" in recorder.events)
        // The seek bar counts whole seconds, so 3000 ms shows as 3.
        harness.waitUntil("the seek bar at 3 s") { view<SeekBar>(R.id.video_seek_bar).progress == 3 }
        assertEquals("00:03", view<TextView>(R.id.video_current_time).text.toString())
        harness.waitUntil("the end") { "finished" in recorder.events }
        assertFalse(player.isPlaying())
    }

    @Test
    fun aFileTheCustomerMayNotWatchReachesTheListenerAsAnError() {
        val playback = storm()
        // The playback info was built while signed in as a customer who may watch; the customer is
        // switched before loading, so the server refuses the file.
        harness.signIn("lapsed@example.com")

        player.loadVideo(playback)
        player.startPlayback()
        harness.waitUntil("an error") { recorder.error != null }

        // The refusal reaches the listener as a ForbiddenException, and playback never starts.
        assertTrue(recorder.error is ForbiddenException)
        assertFalse("started" in recorder.events)
        assertFalse(player.isPlaying())
    }

    @Test
    fun aLiveVideoMovesThroughNotStartedPlayingAndEnded() {
        harness.signIn("viewer@example.com")
        val liveEvents: MutableList<String> = Collections.synchronizedList(mutableListOf())
        // Each live event is recorded by its class name.
        val manager: VHXLiveStreamManager = player.loadVHXLiveVideo(harness.loadInfo(401)) { event ->
            liveEvents += event.javaClass.simpleName
        }

        harness.waitUntil("not started") { "NotStarted" in liveEvents }
        assertFalse(player.isPlaying())

        // The server's live status drives the manager, which polls for it, so these waits get a
        // longer 30 s timeout.
        harness.api.server.setLiveStatus(401, "started")
        harness.waitUntil("playing live", 30_000) { "Ready" in liveEvents && "started" in recorder.events }
        assertTrue(player.isLive)
        // A live video shows LIVE in place of its total time.
        assertEquals("LIVE", view<TextView>(R.id.video_total_time).text.toString())

        harness.api.server.setLiveStatus(401, "ended")
        harness.waitUntil("ended", 30_000) { "Ended" in liveEvents }
        manager.destroy()
    }

    @Test
    fun aVideoLoadedThroughTheLiveManagerResumesWhereItWasPaused() {
        harness.signIn("viewer@example.com")
        // A video that is not live can also go through the live manager.
        val manager = player.loadVHXLiveVideo(harness.loadInfo(102), { PlaybackInfo.Builder(it.playbackInfoBuilder.build()).setInitialTime(0).build() })
        harness.waitUntil("playing") { "started" in recorder.events }
        player.pause()
        player.seekToTime(2000)
        player.play()
        harness.waitUntil("resumed") { "resumed" in recorder.events }

        // At least 2000, since playback may have moved on after resuming.
        assertTrue(player.currentTimecode >= 2000)
        manager.destroy()
    }
}
