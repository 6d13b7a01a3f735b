/*
 * Turns clicks, errors and forbidden actions from the browse list into BrowseItemSelectedResult
 * values and passes each to the adapter's onBrowseItemSelectedListener, doing nothing while that
 * listener is null.
 */
package tv.vhx.browse

import android.view.View

class BrowseAdapterActionListener internal constructor(
    private val adapter: BrowseAdapter
): BrowseAdapter.OnActionListener {

    override fun onTitleClick(view: View, rowPosition: Int) {
        // A title click has no item, so the item position is -1 and full screen is off.
        adapter.onBrowseItemSelectedListener?.invoke(BrowseAdapter.BrowseItemSelectedResult.Selected(view, rowPosition, -1, false))
    }

    override fun onItemClick(view: View, rowPosition: Int, itemPosition: Int, enterFullScreen: Boolean) {
        adapter.onBrowseItemSelectedListener?.invoke(BrowseAdapter.BrowseItemSelectedResult.Selected(view, rowPosition, itemPosition, enterFullScreen))
    }

    override fun onError() {
        adapter.onBrowseItemSelectedListener?.invoke(BrowseAdapter.BrowseItemSelectedResult.NetworkError)
    }

    override fun onForbiddenAction() {
        adapter.onBrowseItemSelectedListener?.invoke(BrowseAdapter.BrowseItemSelectedResult.ForbiddenAction)
    }
}
