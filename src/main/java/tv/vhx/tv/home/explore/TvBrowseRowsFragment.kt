package tv.vhx.tv.home.explore

import android.os.Bundle
import androidx.leanback.app.RowsSupportFragment
import androidx.lifecycle.ViewModelProviders
import tv.vhx.api.models.item.Item
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.utils.ItemArrayAdapter

/**
 * The rows of the Explore page; a row's cards are fetched when it or the row above it is selected,
 * and a card click opens what the card shows.
 */
class TvBrowseRowsFragment : RowsSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val browseAdapter = ViewModelProviders.of(requireActivity()).get(TvBrowseViewModel::class.java).adapter
        adapter = browseAdapter
        browseAdapter.loadContentForRowAt(0)
        browseAdapter.loadContentForRowAt(1)
        setOnItemViewSelectedListener { _, _, _, row ->
            val index = browseAdapter.indexOf(row)
            if (index >= 0) {
                browseAdapter.loadContentForRowAt(index)
                browseAdapter.loadContentForRowAt(index + 1)
            }
        }
        onItemViewClickedListener = object : DefaultItemViewClickedListener {
            override fun getActivity() = this@TvBrowseRowsFragment.activity as? TvHomeActivity

            override fun getParent(rowId: Long): Item? =
                (browseAdapter.items.find { it.id == rowId }?.adapter as? ItemArrayAdapter)?.item
        }
    }
}
