/*
 * Checks the offline content store behind VimeoOTTApiClient.offlineContentApi. Download rows move
 * from queued through in progress to completed or paused, and subtitles leave the queue only once
 * both of their files are downloaded. Writes go through onIo, so they run on an RxJava IO thread
 * and the test blocks until they finish; reads come back through blockingGet.
 */
package tv.vhx.api.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.progress
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

@RunWith(RobolectricTestRunner::class)
class OfflineContentApiTest {

    private val offline = VimeoOTTApiClient.offlineContentApi

    /**
     * Wraps the block in a Completable on Schedulers.io and waits for it, so the store's writes
     * run off the test thread and any exception thrown inside, including a failed assertion, is
     * rethrown here.
     */
    private fun onIo(block: () -> Unit) = io.reactivex.Completable.fromAction(block).subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingAwait()

    @Test
    fun downloadRowsMoveThroughTheirStatuses() {
        onIo {
            // A row given only an id and title is the one firstQueuedDownload returns; the second
            // row is explicitly waiting for a connection.
            offline.update(OfflineVideo(101, videoTitle = "Arrival"))
            offline.update(OfflineVideo(102, status = DownloadStatus.WAITING_CONNECTION))
        }
        assertEquals(101L, offline.firstQueuedDownload().subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet().id)
        assertEquals(102L, offline.firstWaitingConnectionDownload().subscribeOn(io.reactivex.schedulers.Schedulers.io()).blockingGet().id)

        onIo {
            offline.updateDownloadStatus(101, DownloadStatus.STARTING.code)
            offline.updateDownload(101, DownloadStatus.IN_PROGRESS.code, 25, 100)
            // Only 101 is IN_PROGRESS; 102, waiting for a connection, is not counted as running.
            assertEquals(1, offline.countRunningDownloads())
        }
        val running = offline.get(101).blockingGet()
        assertEquals(DownloadStatus.IN_PROGRESS, running.status)
        // updateDownload stored 25 of 100, so the progress extension reads 25.
        assertEquals(25, running.progress)
        assertFalse(offline.hasCompleted(101).blockingGet())

        onIo {
            offline.updateDownloadPath(101, "/downloads/101")
            // The path is stored before the status becomes COMPLETED, and both are read back
            // below.
            offline.updateDownloadStatus(101, DownloadStatus.COMPLETED.code)
            offline.updateDownloadStatus(102, DownloadStatus.PAUSED.code)
        }
        assertTrue(offline.hasCompleted(101).blockingGet())
        assertEquals(listOf(101L), offline.completedDownloads().blockingGet().map { it.id })
        // A PAUSED row counts as not completed, so 102 is listed there and 101 appears only among
        // the completed ones.
        assertEquals(listOf(102L), offline.notCompletedDownloads().blockingGet().map { it.id })
        assertEquals(DownloadStatus.PAUSED, offline.get(102).blockingGet().status)
        assertEquals("/downloads/101", offline.get(101).blockingGet().path)
    }

    @Test
    fun subtitlesStayQueuedUntilBothFilesAreDownloaded() {
        val subtitle = OfflineSubtitle(7001, 101, "English").apply {
            srtPath = "/subtitles/7001.srt"
            srtDownloadStatus = OfflineSubtitle.STATUS_DOWNLOADED
        }
        onIo { offline.save(subtitle) }
        // With only the srt file downloaded, the subtitle is still queued, and its stored srt path
        // is kept.
        assertEquals(listOf(7001L), offline.queuedSubtitles.blockingGet().map { it.id })
        assertEquals("/subtitles/7001.srt", offline.queuedSubtitles.blockingGet().single().srtPath)

        // The same object, now with its vtt status downloaded, is saved again under the same id,
        // which leaves the queue empty.
        onIo { offline.save(subtitle.apply { vttDownloadStatus = OfflineSubtitle.STATUS_DOWNLOADED }) }
        assertTrue(offline.queuedSubtitles.blockingGet().isEmpty())
    }
}
