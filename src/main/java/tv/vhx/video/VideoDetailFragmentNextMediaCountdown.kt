package tv.vhx.video

import com.valrebex.player.controls.ContinuousPopupView

/**
 * On each tick of the continuous-playback countdown: keeps the popup on the video that comes next, or stops the
 * countdown when the up-next list is empty.
 */
internal class VideoDetailFragmentNextMediaCountdown(
    private val listener: VideoDetailFragmentControlsListener,
    private val continuousPopupView: ContinuousPopupView
) : (Int) -> Unit {
    override fun invoke(remainingSeconds: Int) {
        // Read again on every tick, so the title follows changes to the up-next list.
        val nextVideo = listener.fragment.videoPagerAdapter?.upNextItems?.firstOrNull()
        // A null adapter or an empty up-next list cancels the countdown.
        if (nextVideo == null) {
            continuousPopupView.cancel()
        } else {
            continuousPopupView.setTitle(nextVideo.name)
        }
    }
}
