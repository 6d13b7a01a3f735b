/*
 * Returns the subtitle list unchanged as an Iterable, so it can be flattened into single
 * subtitles.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.Subtitle

internal object DLManagerVideoSubtitlesList: Function<List<Subtitle>, Iterable<Subtitle>> {
    override fun apply(subtitles: List<Subtitle>): Iterable<Subtitle> = subtitles
}
