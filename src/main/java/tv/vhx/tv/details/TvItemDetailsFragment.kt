package tv.vhx.tv.details

import androidx.leanback.app.DetailsSupportFragment
import tv.vhx.api.models.item.Item

// SCRATCH: compile-only stand-in; the owner (tv-details) writes the real one.
class TvItemDetailsFragment : DetailsSupportFragment() {

    companion object {
        fun newInstance(item: Item, collectionId: Long? = null, purchaseId: Long? = null): TvItemDetailsFragment = TvItemDetailsFragment()
    }
}
