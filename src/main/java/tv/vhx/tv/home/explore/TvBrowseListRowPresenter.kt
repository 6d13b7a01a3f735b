/*
 * Row presenter that refreshes a browse row's ItemArrayAdapter each time the row is bound and the
 * adapter reports itself outdated, so stale rows reload when they are bound again.
 */
package tv.vhx.tv.home.explore

import androidx.leanback.widget.ListRow
import androidx.leanback.widget.RowPresenter

import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.utils.ItemArrayAdapter

class TvBrowseListRowPresenter : NoShadowListRowPresenter() {

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder, item: Any?) {
        super.onBindRowViewHolder(holder, item)
        (item as? ListRow)?.apply {
            (adapter as? ItemArrayAdapter)?.apply {
                if (outdated) {
                    refresh()
                }
            }
        }
    }

}
