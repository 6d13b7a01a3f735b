package tv.vhx.video

internal class ParentTitleClickAction(private val owner: VideoDetailFragmentSetupViewsWithVideoClosure2) : () -> Unit {
    override fun invoke() {
        owner.fragment.metadata_parent_title?.callOnClick()
    }
}
