package tv.vhx.video

/**
 * A finish callback for callers with nothing to run afterwards.
 */
internal object VideoDetailFragmentUpNextNoAction : () -> Unit {
	override fun invoke() = Unit
}
