/*
 * Error handler that ignores every Throwable it is given.
 */
package tv.vhx.video

internal object VideoDetailFragmentLoadVideoDisposableClosure1x3 : (Throwable) -> Unit {
	override fun invoke(it: Throwable) = Unit
}
