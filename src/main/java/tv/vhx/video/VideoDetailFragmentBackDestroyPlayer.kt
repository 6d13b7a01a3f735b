package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

internal object VideoDetailFragmentBackDestroyPlayer : (VHXPlayerService) -> Unit {
	override fun invoke(it: VHXPlayerService) {
		it.destroyPlayer()
	}
}
