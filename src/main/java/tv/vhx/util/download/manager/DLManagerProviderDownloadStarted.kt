/*
 * Marks a video as in progress, both in the offline store and on the object itself, inside a
 * Single that does the work only when it is subscribed.
 */
package tv.vhx.util.download.manager

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerProviderDownloadStarted: Function<OfflineVideo, SingleSource<out OfflineVideo>> {
    override fun apply(offlineVideo: OfflineVideo): SingleSource<out OfflineVideo> = Single.fromCallable {
        offlineContentApi.updateDownloadStatus(offlineVideo.id, DownloadStatus.IN_PROGRESS.code)
        // The same instance is emitted, so later steps see the new status without reading the
        // store again.
        offlineVideo.apply { status = DownloadStatus.IN_PROGRESS }
    }
}
