/*
 * Brings one video's stored download state in line with the library's item. It maps the item's
 * state to the app's status, saves the playback path on completion, and stores the status and byte
 * counts. It then refreshes the notification and lets the next download start once this one no
 * longer runs. It returns early when the library has no item for the id.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.DownloadState
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal class DLManagerUpdateDownloadState internal constructor(private val itemId: Long): (OfflineVideo) -> Unit {
    override fun invoke(offlineVideo: OfflineVideo) {
        val item = DLManager.contentManager.findItem(itemId.toString()) ?: return
        val status = when (item.state) {
            DownloadState.NEW, DownloadState.INFO_LOADED -> DownloadStatus.STARTING
            DownloadState.IN_PROGRESS -> DownloadStatus.IN_PROGRESS
            DownloadState.PAUSED -> DownloadStatus.PAUSED
            DownloadState.COMPLETED -> DownloadStatus.COMPLETED
            // A null state counts as failed, so an item that reports no state frees its place for
            // the next download.
            DownloadState.FAILED, null -> DownloadStatus.FAILED
        }
        if (status == DownloadStatus.COMPLETED) {
            // The path is stored only when the library returns one.
            DLManager.contentManager.getPlaybackURL(item.itemId)?.let { offlineContentApi.updateDownloadPath(itemId, it) }
        }
        offlineContentApi.updateDownload(itemId, status.code, item.downloadedSizeBytes, item.estimatedSizeBytes)
        DLManager.downloadNotificationManager.updateNotification(item, offlineVideo.videoTitle.orEmpty())

        // The download no longer runs: the next one may start
        if (status == DownloadStatus.COMPLETED || status == DownloadStatus.PAUSED || status == DownloadStatus.FAILED) {
            DLManager.prepareNextVideoToDownload()
        }
    }
}
