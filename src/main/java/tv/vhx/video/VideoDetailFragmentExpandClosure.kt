package tv.vhx.video

internal object VideoDetailFragmentExpandClosure : () -> Unit {
	override fun invoke() = Unit
}
