package tv.vhx.util.download.manager

import io.reactivex.SingleSource
import io.reactivex.functions.Function
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

/**
 * The incoming error is not read. If the video details cannot be loaded, the video is still queued
 * with only its id. Either row is stored, so the video always joins the queue.
 */
internal class DLManagerEnqueueNewVideo internal constructor(private val videoId: Long): Function<Throwable, SingleSource<out OfflineVideo>> {
    // The video has no offline row yet: add it to the queue, with what the lists show of it
    override fun apply(error: Throwable): SingleSource<out OfflineVideo> = productApiClient.video(videoId).get(true)
        .map { video ->
            OfflineVideo(id = videoId, status = DownloadStatus.QUEUED, videoTitle = video.name,
                thumbnailUrl = video.listThumbnailOrBlank, parentName = video.metadata?.parentName)
        }
        .onErrorReturnItem(OfflineVideo(id = videoId, status = DownloadStatus.QUEUED))
        .doOnSuccess { offlineContentApi.update(it) }
}
