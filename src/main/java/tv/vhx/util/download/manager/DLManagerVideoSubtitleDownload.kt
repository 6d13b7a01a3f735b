/*
 * Maps one fetched subtitle to the Completable of the manager's subtitle download, so that a
 * stream of subtitles can be downloaded one by one.
 */
package tv.vhx.util.download.manager

import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.Subtitle

internal object DLManagerVideoSubtitleDownload: Function<Subtitle, CompletableSource> {
    override fun apply(subtitle: Subtitle): CompletableSource = DLManager.downloadSubtitles(subtitle)
}
