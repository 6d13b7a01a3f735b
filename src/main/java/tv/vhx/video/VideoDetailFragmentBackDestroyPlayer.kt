/*
 * Callback that destroys the player held by the VHXPlayerService it receives.
 */
package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

internal object VideoDetailFragmentBackDestroyPlayer : (VHXPlayerService) -> Unit {
	override fun invoke(service: VHXPlayerService) {
		service.destroyPlayer()
	}
}
