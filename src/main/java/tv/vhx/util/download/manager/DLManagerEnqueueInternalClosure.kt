package tv.vhx.util.download.manager

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal class DLManagerEnqueueInternalClosure internal constructor(private val videoId: Long): Function<Throwable, SingleSource<out OfflineVideo>> {
    // The video has no offline row yet: add it to the queue
    override fun apply(error: Throwable): SingleSource<out OfflineVideo> = Single.fromCallable {
        OfflineVideo(id = videoId, status = DownloadStatus.QUEUED).also { offlineContentApi.update(it) }
    }
}
