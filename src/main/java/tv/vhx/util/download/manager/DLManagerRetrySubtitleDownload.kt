/*
 * Maps one stored subtitle to the Completable of the manager's subtitle download, so that a stream
 * of subtitles can be retried one by one.
 */
package tv.vhx.util.download.manager

import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

internal object DLManagerRetrySubtitleDownload: Function<OfflineSubtitle, CompletableSource> {
    override fun apply(subtitle: OfflineSubtitle): CompletableSource {
        return DLManager.downloadSubtitles(subtitle)
    }
}
