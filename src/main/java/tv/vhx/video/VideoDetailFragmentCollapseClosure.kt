package tv.vhx.video

internal object VideoDetailFragmentCollapseClosure : () -> Unit {
	override fun invoke() = Unit
}
