/*
 * Builds the video pager from the loaded up-next list, then runs the completion callback.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Video

internal class VideoDetailFragmentUpNextLoaded(
		private val video: Video,
		private val fragment: VideoDetailFragment,
		private val onFinished: () -> Unit
) : (List<Video>) -> Unit {
	override fun invoke(list: List<Video>) {
		fragment.setupVideoPager(video, list)
		onFinished()
	}
}
