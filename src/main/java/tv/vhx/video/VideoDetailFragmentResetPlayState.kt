package tv.vhx.video

import tv.vhx.api.models.video.Video
import tv.vhx.extension.hideThumb

/**
 * The video ended: the next play of [video] starts from the beginning, and the outer seek bar goes back to 0.
 */
internal class VideoDetailFragmentResetPlayState(
    private val listener: VideoDetailFragmentControlsListener,
    private val video: Video
) : Runnable {
    override fun run() {
        val fragment = listener.fragment
        // Player playback info is changed only if it still holds this video, so another video's
        // position is kept.
        fragment.player?.playbackInfo?.takeIf { it.videoId == video.id }?.initialTime = 0
        fragment.initialTime = 0
        fragment.outer_seek_bar?.let {
            it.progress = 0
            it.hideThumb()
        }
    }
}
