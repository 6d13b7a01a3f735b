/*
 * Robolectric tests that start VHXPlayerService, sign a viewer in through PlayerHarness and ask
 * the service for a player for a video id, drawn in the harness frame. play() subscribes to the
 * result's playbackRequest and stores either "loaded" or the error in outcome, which each test
 * then polls with harness.waitUntil. tearDown disposes that subscription before it destroys the
 * player and stops the harness. The last test needs no service: two TrackInfos with the same id
 * but a different start time and title count as one in a HashSet.
 */
package tv.vhx.video.playback

import com.valrebex.player.core.PlayerHarness
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

@RunWith(RobolectricTestRunner::class)
class VHXPlayerServiceTest {

    private lateinit var harness: PlayerHarness
    private lateinit var service: VHXPlayerService
    private var outcome: Any? = null
    private var request: Disposable? = null

    @Before
    fun setUp() {
        harness = PlayerHarness()
        service = Robolectric.setupService(VHXPlayerService::class.java)
        harness.signIn("viewer@example.com")
    }

    @After
    fun tearDown() {
        request?.dispose()
        service.destroyPlayer()
        harness.stop()
    }

    private fun play(videoId: Long, fromSeconds: Long = 0): VHXVideoPlayer {
        val result = service.getPlayerFor(TrackInfo(trackID = videoId, initialTimecode = fromSeconds), harness.frame, false, null)
        // The error object itself is stored, not its message, so the failure tests can compare it
        // by identity with a Reason value.
        request = result.playbackRequest.subscribe({ outcome = "loaded" }, { outcome = it })
        harness.describe = { "outcome $outcome playing ${result.player.isPlaying()} at ${result.player.currentTimecode} of ${result.player.videoDuration} live ${result.player.isLive()}" }
        return result.player
    }

    @Test
    fun playsAVideoOfTheApiInTheGivenFrame() {
        val player = play(102, fromSeconds = 1)
        harness.waitUntil("loaded") { outcome != null }
        assertEquals("loaded", outcome)
        assertSame(player, service.currentPlayer)
        assertEquals(102L, player.playbackInfo.videoId)

        // The test expects currentTimecode in milliseconds, because a start of 1 second must reach
        // 1000, and it waits until the player is playing, not just loaded.
        harness.waitUntil("playing from the saved time") { player.isPlaying() && player.currentTimecode >= 1000 }
    }

    @Test
    fun anUnknownVideoIsNotFound() {
        play(999_999)
        harness.waitUntil("failed") { outcome != null }
        assertSame(VHXPlayerService.Reason.VideoNotFound, outcome)
    }

    @Test
    fun aDownloadWhoseFileIsGoneIsFileNotFound() {
        val missing = File(VHXApplication.context.filesDir, "gone.mp4")
        // The offline record is written on an io thread and awaited, so it exists before play(102)
        // looks the video up; its path points into the app's files folder at a file that is never
        // created.
        Completable.fromAction {
            VimeoOTTApiClient.offlineContentApi.update(OfflineVideo(id = 102, status = DownloadStatus.COMPLETED, path = missing.path))
        }.subscribeOn(Schedulers.io()).blockingAwait()
        play(102)
        harness.waitUntil("failed") { outcome != null }
        assertSame(VHXPlayerService.Reason.FileNotFound, outcome)
    }

    @Test
    fun trackInfosOfOneVideoAreOneInASet() {
        assertEquals(1, hashSetOf(TrackInfo(102, initialTimecode = 30), TrackInfo(102, trackTitle = "Storm")).size)
    }
}
