/*
 * Stops one download when the returned Completable is subscribed. It deletes the download's files,
 * stores the video as stopped with no path and zero bytes, and cancels its notification.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal class DLManagerStopVideo internal constructor(
    private val videoId: Long,
    private val notifyStop: Boolean
): Function<OfflineVideo, CompletableSource> {
    override fun apply(offlineVideo: OfflineVideo): CompletableSource = Completable.fromAction {
        DLManager.removeDownloadFiles(offlineVideo)
        // A copy is written to the store, so the incoming object keeps its old status and path.
        offlineContentApi.update(offlineVideo.copy(status = DownloadStatus.STOPPED, path = null, currentBytes = 0))
        DLManager.downloadNotificationManager.cancelNotification(videoId.toString())
        // Let the next video in the queue start
        if (notifyStop) {
            DLManager.prepareNextVideoToDownload()
        }
    }
}
