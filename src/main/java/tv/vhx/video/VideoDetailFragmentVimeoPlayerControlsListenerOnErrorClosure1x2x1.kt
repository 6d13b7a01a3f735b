package tv.vhx.video

import tv.vhx.video.playback.VHXPlayerService

internal object VideoDetailFragmentVimeoPlayerControlsListenerOnErrorClosure1x2x1 : (VHXPlayerService) -> Unit {
    override fun invoke(it: VHXPlayerService) {
        it.destroyPlayer()
    }
}
