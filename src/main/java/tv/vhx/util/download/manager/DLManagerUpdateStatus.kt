/*
 * Stores a new download status for a video on the IO scheduler without waiting for it. A null id
 * does nothing, and errors are only logged.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.models.video.DownloadStatus

internal object DLManagerUpdateStatus: (Long?, DownloadStatus) -> Unit {
    override fun invoke(videoId: Long?, status: DownloadStatus) {
        videoId ?: return
        Completable.fromAction { offlineContentApi.updateDownloadStatus(videoId, status.code) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = DLManagerUpdateDownloadStateError)
    }
}
