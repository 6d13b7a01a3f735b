/*
 * Destroys the player held by the playback service it is given.
 */
package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

internal object VideoDetailFragmentForbiddenDestroyPlayer : (VHXPlayerService) -> Unit {
    override fun invoke(service: VHXPlayerService) {
        service.destroyPlayer()
    }
}
