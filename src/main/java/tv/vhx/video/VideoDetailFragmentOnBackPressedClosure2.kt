package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

internal object VideoDetailFragmentOnBackPressedClosure2 : (VHXPlayerService) -> Unit {
	override fun invoke(it: VHXPlayerService) {
		it.destroyPlayer()
	}
}
