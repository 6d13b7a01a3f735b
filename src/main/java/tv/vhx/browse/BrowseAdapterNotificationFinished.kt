/*
 * Hides the notification row, then on the UI thread removes its header cell at position 0 and
 * rebinds every remaining row, since each shifted up.
 */
package tv.vhx.browse

import tv.vhx.VHXApplication

internal class BrowseAdapterNotificationFinished(
    private val adapter: BrowseAdapter
): (() -> Unit) {
    override fun invoke() {
        adapter.showNotificationHolder = false

        VHXApplication.uiHandler.post {
            adapter.headerCellCount--
            adapter.notifyItemRemoved(0)
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        }
    }
}
