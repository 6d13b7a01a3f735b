/*
 * A callback that does nothing when invoked.
 */
package tv.vhx.video

internal object VideoDetailFragmentCollapseNoAction : () -> Unit {
	override fun invoke() = Unit
}
