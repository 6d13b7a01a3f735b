/*
 * Returns the list unchanged as an Iterable, so that a stream of subtitle lists can be flattened
 * into single subtitles.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

internal object DLManagerRetrySubtitlesList: Function<List<OfflineSubtitle>, Iterable<OfflineSubtitle>> {
    override fun apply(subtitles: List<OfflineSubtitle>): Iterable<OfflineSubtitle> = subtitles
}
