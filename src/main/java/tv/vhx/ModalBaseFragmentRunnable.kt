/*
 * Adapts a Kotlin function to a Runnable for posting to a Handler.
 */
package tv.vhx

internal class ModalBaseFragmentRunnable(private val function: () -> Unit) : Runnable {
    override fun run() = function()
}
