package tv.vhx.video

internal object VideoDetailFragmentLoadUpNextAndSetupPagerClosure : () -> Unit {
	override fun invoke() = Unit
}
