package tv.vhx.tv

import androidx.fragment.app.Fragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.tv.home.TvHomeActivity

// SCRATCH (tv-details): compile-only stand-in for tv-home's DefaultItemViewClickedListener; dropped at merge.
interface DefaultItemViewClickedListener : OnItemViewClickedListener {
    fun getActivity(): TvHomeActivity?
    fun getParent(rowId: Long): Item? = null
    fun getVideoFragment(video: Video, collectionId: Long?, purchaseId: Long?): Fragment = Fragment()
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {}
}
