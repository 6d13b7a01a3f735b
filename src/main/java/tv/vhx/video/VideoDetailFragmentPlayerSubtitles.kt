package tv.vhx.video

import io.reactivex.functions.Function
import tv.vhx.api.models.video.subtitle.Subtitle

internal object VideoDetailFragmentPlayerSubtitles : Function<List<Subtitle>, List<com.valrebex.player.core.Subtitle>> {
	override fun apply(it: List<Subtitle>): List<com.valrebex.player.core.Subtitle> =
			it.map { subtitle -> subtitle.toSubtitle() }
}
