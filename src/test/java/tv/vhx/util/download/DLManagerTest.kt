package tv.vhx.util.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.kaltura.dtg.ContentManager
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadStateListener
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication
import tv.vhx.api.models.Link
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.api.models.video.subtitle.SubtitleLinks
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.DownloadNotificationManager
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
class DLManagerTest {

    private lateinit var api: ApiReplacement
    private val offline = VimeoOTTApiClient.offlineContentApi

    @Before
    fun signIn() {
        api = ApiReplacement()
        api.signIn("viewer@example.com")
        // Lets downloads start on the test's network, which is not Wi-Fi.
        VHXApplication.preferences.isToSyncOverWifiOnly = false
        DLManager.onResume()
    }

    @After
    fun stop() = api.stop()

    private fun status(videoId: Long): DownloadStatus? =
        offline.allVideos.subscribeOn(Schedulers.io()).blockingGet().firstOrNull { it.id == videoId }?.status

    private fun waitFor(what: String, done: () -> Boolean) {
        // Gives up after 20 s; idling the main looper on each pass lets posted callbacks run while
        // background work goes on.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    // The Storm's English subtitle, or another file of the API's subtitles path, enqueued on its own
    private fun enqueueSubtitle(path: String) =
        DLManager.enqueue(listOf(Subtitle(id = 7003, videoId = 102, links = SubtitleLinks(vtt = Link(api.server.baseUrl() + path)))))

    private fun subtitle(): OfflineSubtitle? = offline.subtitles(102).blockingGet().singleOrNull()

    /**
     * The notification is tagged with the video id under the shared id 54321, so each video has
     * its own.
     */
    private fun notification(videoId: String): Notification? =
        shadowOf(VHXApplication.context.getSystemService(NotificationManager::class.java)).getNotification(videoId, 54321)

    @Test
    fun downloadsAVideoWithItsSubtitlesThenRemovesIt() {
        DLManager.enqueue(102)
        waitFor("the download") { status(102) == DownloadStatus.COMPLETED }

        val video = offline.get(102).blockingGet()
        val playlist = File(Uri.parse(video.path).path!!)
        assertTrue(playlist.readText().startsWith("#EXTM3U"))
        assertTrue(video.totalBytes > 0 && video.currentBytes == video.totalBytes)
        // 100 means every segment is in.
        assertEquals(100, DLManager.segmentProgress(102))
        assertEquals("The Storm", video.videoTitle)

        // Both of the video's subtitles must have files before their texts are read.
        waitFor("the subtitles") { offline.subtitles(102).blockingGet().count { it.vttPath != null } == 2 }
        val texts = offline.subtitles(102).blockingGet().map { File(it.vttPath!!).readText() }
        assertTrue(texts.any { "Keep the lamp burning." in it })
        assertTrue(api.server.requests().any { it.startsWith("GET /media/segment1.ts") })

        DLManager.cancelSync(102)
        // Removal deletes the row, the engine's item and the playlist file.
        waitFor("the removal") { status(102) == null }
        assertNull(ContentManager.getInstance(VHXApplication.context).findItem("102"))
        assertFalse(playlist.exists())
    }

    @Test
    fun aDownloadQueuedWhenTheAppStartsIsHandedToTheEngineOnce() {
        // Queued directly in the offline store, with nothing yet handed to the engine.
        Completable.fromAction { offline.update(OfflineVideo(id = 102, status = DownloadStatus.QUEUED)) }
            .subscribeOn(Schedulers.io()).blockingAwait()
        // the app's resume and the connection it learns of both run the queue
        DLManager.onResume()
        DLManager.notifyConnectionOrSettingsChanged()
        waitFor("the download") { status(102) == DownloadStatus.COMPLETED }
        // Two triggers ran; a single files request shows the item was handed over only once.
        assertEquals(1, api.server.requests().count { it.startsWith("GET /videos/102/files/") })
    }

    @Test
    fun aPausedDownloadResumesFromItsNotification() {
        var paused = false
        ContentManager.getInstance(VHXApplication.context).addDownloadStateListener(object : DownloadStateListener {
            override fun onDownloadStart(item: DownloadItem) {
                // Pauses only on the first start, so the resumed download runs to the end.
                if (!paused) {
                    paused = true
                    DLManager.pause(item.itemId.toLong())
                }
            }
            override fun onDownloadComplete(item: DownloadItem) {}
            override fun onProgressChange(item: DownloadItem, downloadedBytes: Long) {}
            override fun onDownloadPause(item: DownloadItem) {}
            override fun onDownloadFailure(item: DownloadItem, error: Exception?) {}
            override fun onDownloadMetadata(item: DownloadItem, error: Exception?) {}
            override fun onTracksAvailable(item: DownloadItem, trackSelector: DownloadItem.TrackSelector) {}
        })

        DLManager.enqueue(103)
        waitFor("the pause") { status(103) == DownloadStatus.PAUSED }
        // Paused as it started, so no bytes were written yet.
        assertEquals(0L, offline.get(103).blockingGet().currentBytes)

        // Delivers the notification's resume action with the item id as a string, as a tap would.
        DownloadNotificationClickReceiver().onReceive(
            VHXApplication.context,
            Intent(DownloadNotificationManager.ACTION_RESUME_DOWNLOAD)
                .putExtra(DownloadNotificationManager.EXTRA_DOWNLOAD_ITEM_ID, "103")
        )
        waitFor("the resumed download") { status(103) == DownloadStatus.COMPLETED }
    }

    @Test
    fun enqueuedSubtitlesAreDownloaded() {
        enqueueSubtitle("/subtitles/7003.vtt")
        waitFor("the subtitle") { subtitle()?.vttPath != null }
        assertTrue(File(subtitle()!!.vttPath!!).readText().startsWith("WEBVTT"))
    }

    @Test
    fun aSubtitleSentWithoutItsLengthIsKept() {
        enqueueSubtitle("/subtitles/7003.vtt?chunked")
        waitFor("the subtitle") { subtitle()?.vttPath != null }
    }

    @Test
    fun aSubtitleTheServerRefusesWaitsForARetry() {
        enqueueSubtitle("/subtitles/9999.vtt")
        // The refused file was requested and stays queued for a later try.
        waitFor("the retry") { "GET /subtitles/9999.vtt" in api.server.requests() && subtitle()?.isVttQueued == true }
    }

    @Test
    fun aDownloadThatCannotReachTheApiWaitsForAConnection() {
        // With the API stopped before the enqueue, the download waits instead of failing.
        api.stop()
        DLManager.enqueue(102)
        waitFor("the wait") { status(102) == DownloadStatus.WAITING_CONNECTION }
    }

    /** Native graphics decode the app's icon as a device does (the legacy mode makes up a bitmap for any resource). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachDownloadNotificationOpensItsOwnVideo() {
        DLManager.enqueue(102)
        // The first download finishes before the second starts, so two notifications exist.
        waitFor("the first download") { status(102) == DownloadStatus.COMPLETED }
        DLManager.enqueue(104)
        // the second download's notification tells it is done
        waitUntil { notification("104")?.let { it.flags and Notification.FLAG_AUTO_CANCEL != 0 } == true }

        // the app's icon beside the notification's text
        assertNotNull(notification("102")!!.getLargeIcon())
        // The first notification must open 102 even after 104's was posted: each keeps its own
        // intent.
        notification("102")!!.contentIntent.send()
        // The -1 default fails the assert when the extra is missing.
        assertEquals(102L, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getLongExtra("LaunchVideoExtra", -1))
    }
}
