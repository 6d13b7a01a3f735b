/*
 * Maps any error to an empty list of player subtitles.
 */
package tv.vhx.video

import com.valrebex.player.core.Subtitle
import io.reactivex.functions.Function

internal object VideoDetailFragmentNoSubtitles : Function<Throwable, List<Subtitle>> {
	override fun apply(error: Throwable): List<Subtitle> =
			emptyList()
}
