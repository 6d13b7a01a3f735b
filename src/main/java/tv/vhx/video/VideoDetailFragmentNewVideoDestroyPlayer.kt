/*
 * Callback that destroys the player of the given VHXPlayerService.
 */
package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

internal object VideoDetailFragmentNewVideoDestroyPlayer : (VHXPlayerService) -> Unit {
	override fun invoke(service: VHXPlayerService) {
		service.destroyPlayer()
	}
}
