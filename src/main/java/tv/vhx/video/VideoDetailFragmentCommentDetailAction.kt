/*
 * Routes actions from the comment detail screen to the video detail fragment: a permission request
 * starts the authorized comment flow, and dismissal reloads the comments.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentDetailFragment

internal class VideoDetailFragmentCommentDetailAction(
		private val video: Video,
		private val fragment: VideoDetailFragment,
		private val comment: Comment
) : (CommentDetailFragment.Action) -> Unit {

	override fun invoke(action: CommentDetailFragment.Action) {
		when (action) {
			CommentDetailFragment.Action.REQUEST_PERMISSION -> fragment.dispatchAuthorizedAction(VideoDetailFragment.AuthorizedAction.COMMENT)
			CommentDetailFragment.Action.DISMISS -> {
				// Skips the refresh when the fragment has no pager adapter.
				fragment.videoPagerAdapter?.refreshComments()
			}
			else -> Unit
		}
	}

}
