package tv.vhx.video

internal class VideoDetailFragmentCloseMetadataSearchClosure2(
		private val removeFragment: VideoDetailFragmentCloseMetadataSearchClosure
) : () -> Unit {
	override fun invoke() {
		removeFragment()
	}
}
