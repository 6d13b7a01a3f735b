/*
 * Ignores the count it gets and returns the first download that is waiting for a connection,
 * blocking until the store answers.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerPrepareNextWaitingConnection: Function<Int, OfflineVideo> {
    override fun apply(count: Int): OfflineVideo {
        return offlineContentApi.firstWaitingConnectionDownload().blockingGet()
    }
}
