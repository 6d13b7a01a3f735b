/*
 * Runs the given function each time a SwipeRefreshLayout pull-to-refresh fires.
 */
package tv.vhx.browse

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class BrowseFragmentRefreshListener(
    private val function: () -> Unit
): SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        function()
    }
}
