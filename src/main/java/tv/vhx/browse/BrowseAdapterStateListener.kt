/*
 * On each pagination state change, refreshes the notification row once loading has stopped, and
 * always redraws the whole list on the UI thread.
 */
package tv.vhx.browse

import tv.vhx.VHXApplication
import tv.vhx.util.adapters.pagination.PaginatedAdapter

internal class BrowseAdapterStateListener(
    private val adapter: BrowseAdapter
): ((PaginatedAdapter.State) -> Unit) {
    override fun invoke(state: PaginatedAdapter.State) {
        if (state !is PaginatedAdapter.State.Loading)
            adapter.updateNotificationRow()
        VHXApplication.uiHandler.post { adapter.notifyDataSetChanged() }
    }
}
