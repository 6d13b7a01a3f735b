/*
 * Converts API subtitle models to the player library's Subtitle type one by one, keeping their
 * order; an empty input gives an empty list.
 */
package tv.vhx.video

import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.Subtitle

internal object VideoDetailFragmentPlayerSubtitles : Function<List<Subtitle>, List<com.valrebex.player.core.Subtitle>> {
	override fun apply(subtitles: List<Subtitle>): List<com.valrebex.player.core.Subtitle> =
			subtitles.map { subtitle -> subtitle.toSubtitle() }
}
