/*
 * When loading the up-next list fails, still builds the video pager with no up-next videos and
 * then signals completion.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Video

internal class VideoDetailFragmentUpNextFailed(
		private val video: Video,
		private val fragment: VideoDetailFragment,
		private val onFinished: () -> Unit
) : (Throwable) -> Unit {
	override fun invoke(error: Throwable) {
		fragment.setupVideoPager(video, emptyList())
		onFinished()
	}
}
