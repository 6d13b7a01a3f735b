/*
 * Maps an offline row to a Completable that writes the given download status to the offline store
 * when subscribed, but only if the row holds a different status.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal class DLManagerAssertVideoStatus internal constructor(private val status: DownloadStatus): Function<OfflineVideo, CompletableSource> {
    override fun apply(offlineVideo: OfflineVideo): CompletableSource = Completable.fromAction {
        // An equal status skips the write, so a row already in that state is left untouched.
        if (offlineVideo.status != status) {
            offlineContentApi.updateDownloadStatus(offlineVideo.id, status.code)
        }
    }
}
