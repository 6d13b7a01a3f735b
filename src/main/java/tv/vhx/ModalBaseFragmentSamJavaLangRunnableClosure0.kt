package tv.vhx

internal class ModalBaseFragmentSamJavaLangRunnableClosure0(private val function: () -> Unit) : Runnable {
    override fun run() = function()
}
