/*
 * On an error, falls back to the first queued download, read by blocking on the offline store.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerPrepareNextQueued: Function<Throwable, OfflineVideo> {
    override fun apply(error: Throwable): OfflineVideo {
        return offlineContentApi.firstQueuedDownload().blockingGet()
    }
}
