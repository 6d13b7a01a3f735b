package tv.vhx.browse

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class BrowseFragmentSamIAndroidxSwiperefreshlayoutWidgetSwipeRefreshLayoutOnRefreshListenerClosure0(
    private val function: () -> Unit
): SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        function()
    }
}
