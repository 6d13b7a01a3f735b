package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

internal object VideoDetailFragmentNewVideoDestroyPlayer : (VHXPlayerService) -> Unit {
	override fun invoke(it: VHXPlayerService) {
		it.destroyPlayer()
	}
}
