package tv.vhx.tv.details.adapter

import androidx.leanback.widget.ObjectAdapter

import tv.vhx.tv.details.CollectionListRow
import tv.vhx.tv.utils.ItemArrayAdapter

class TvCollectionDetailAdapterSpecialInlinedLetLambda1x1x1(
    private val row: CollectionListRow<out ObjectAdapter>,
    private val owner: TvCollectionPageSourceInner
) : ObjectAdapter.DataObserver() {
    override fun onChanged() {
        if (owner.owner.adapter.startWatchingTargetVideoId < 0) {
            owner.owner.adapter.setupWatchingOption(false)
        } else {
            owner.owner.adapter.setupOptions()
        }
        (row.getTypedAdapter() as ItemArrayAdapter).unregisterObserver(this)
    }
}
