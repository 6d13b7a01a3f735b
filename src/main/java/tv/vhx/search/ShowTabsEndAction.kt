package tv.vhx.search

/**
 * Runs [onShow] when the results tabs finished appearing.
 */
class ShowTabsEndAction(private val onShow: () -> Unit) : Runnable {
    override fun run() = onShow()
}
