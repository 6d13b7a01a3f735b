/*
 * For a video that already has an offline row, puts a none, paused, failed or stopped status back
 * to queued; any other status is left alone.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Consumer
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerEnqueueRequeue: Consumer<OfflineVideo> {
    override fun accept(offlineVideo: OfflineVideo) {
        // A paused, stopped or failed download goes back into the queue
        when (offlineVideo.status) {
            DownloadStatus.NONE, DownloadStatus.PAUSED, DownloadStatus.FAILED, DownloadStatus.STOPPED ->
                offlineContentApi.updateDownloadStatus(offlineVideo.id, DownloadStatus.QUEUED.code)
            else -> {}
        }
        // Runs for every status, so even a queued or running video triggers a pass of the queue.
        DLManager.prepareNextVideoToDownload()
    }
}
