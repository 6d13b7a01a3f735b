package tv.vhx.video

/**
 * Wraps the search removal so it can run as an end action.
 */
internal class VideoDetailFragmentRemoveSearchAfterExpand(
		private val removeFragment: VideoDetailFragmentRemoveSearch
) : () -> Unit {
	override fun invoke() {
		removeFragment()
	}
}
