/*
 * Logs the subtitles that are about to be retried and passes the same list on, wrapped in a
 * Single.
 */
package tv.vhx.util.download.manager

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.extension.debugLog

internal object DLManagerRetrySubtitlesLog: Function<List<OfflineSubtitle>, SingleSource<out List<OfflineSubtitle>>> {
    override fun apply(subtitles: List<OfflineSubtitle>): SingleSource<out List<OfflineSubtitle>> {
        // The log line is written when apply runs, not when the returned Single is subscribed.
        DLManager.debugLog("[SUBTITLE] - Subtitles to retry: $subtitles")
        return Single.just(subtitles)
    }
}
