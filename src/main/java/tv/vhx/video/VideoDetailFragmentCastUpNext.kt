/*
 * Builds the video pager from the service's cast playlist, then signals that setup is finished.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Video
import tv.vhx.video.playback.VHXPlayerService

internal class VideoDetailFragmentCastUpNext(
		private val video: Video,
		private val fragment: VideoDetailFragment,
		private val onFinished: () -> Unit
) : (VHXPlayerService) -> Unit {
	override fun invoke(service: VHXPlayerService) {
		fragment.setupVideoPager(video, service.castPlaylist.toList())
		// Runs only after setupVideoPager returns, so the completion callback comes after the
		// pager is set up.
		onFinished()
	}
}
