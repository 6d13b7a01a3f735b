/*
 * Maps a fetched offline row to a Completable that writes it to the offline store on the thread
 * the chain subscribes on.
 */
package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo

internal class DLManagerFetchFileSave internal constructor(private val offlineVideo: OfflineVideo): Function<OfflineVideo, CompletableSource> {
    override fun apply(fetched: OfflineVideo): CompletableSource = Completable.fromAction {
        offlineContentApi.update(fetched)
    }
}
