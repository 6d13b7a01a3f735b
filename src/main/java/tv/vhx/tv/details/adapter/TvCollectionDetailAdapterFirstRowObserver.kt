/*
 * One-shot observer on a row's adapter: on the first change it sets start-watching when the owning
 * detail adapter has no resume target, otherwise it rebuilds the purchase options, then
 * unregisters itself.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.ObjectAdapter

import tv.vhx.tv.details.CollectionListRow
import tv.vhx.tv.utils.ItemArrayAdapter

class TvCollectionDetailAdapterFirstRowObserver(
    private val row: CollectionListRow<out ObjectAdapter>,
    private val owner: TvCollectionPageSourceInner
) : ObjectAdapter.DataObserver() {
    override fun onChanged() {
        if (owner.owner.owner.startWatchingTargetVideoId < 0) {
            owner.owner.owner.setupWatchingOption(false)
        } else {
            owner.owner.owner.setupOptions()
        }
        (row.getTypedAdapter() as ItemArrayAdapter).unregisterObserver(this)
    }
}
