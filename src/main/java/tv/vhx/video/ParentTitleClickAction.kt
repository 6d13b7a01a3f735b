/*
 * Forwards a tap by triggering the parent-title view's click handler, if that view exists.
 */
package tv.vhx.video

internal class ParentTitleClickAction(private val owner: VideoDetailFragmentSubtitleSetup) : () -> Unit {
    override fun invoke() {
        owner.fragment.metadata_parent_title?.callOnClick()
    }
}
