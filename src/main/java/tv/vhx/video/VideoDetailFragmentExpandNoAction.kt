/*
 * A callback that does nothing when invoked.
 */
package tv.vhx.video

internal object VideoDetailFragmentExpandNoAction : () -> Unit {
	override fun invoke() = Unit
}
