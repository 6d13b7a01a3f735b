/*
 * Lets a video through to download only when the manager reports an allowed connection. Otherwise
 * its row is marked as waiting for a connection, keeping its current and total byte counts.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Predicate
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerPrepareNextConnectionAllowed: Predicate<OfflineVideo> {
    override fun test(video: OfflineVideo): Boolean {
        val allowed = DLManager.hasAllowedConnection
        // The write is skipped for a row that is already waiting, so repeated passes do not
        // rewrite it.
        if (!allowed && video.status != DownloadStatus.WAITING_CONNECTION) {
            // 64 is the stored status code of a download waiting for a connection
            offlineContentApi.updateDownload(
                video.id,
                DownloadStatus.WAITING_CONNECTION.code,
                video.currentBytes,
                video.totalBytes
            )
        }
        return allowed
    }
}
