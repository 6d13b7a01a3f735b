package tv.vhx.tv.home.explore

import android.os.Bundle
import androidx.leanback.app.RowsSupportFragment
import androidx.lifecycle.ViewModelProviders

/**
 * The rows of the Explore page; a row's cards are fetched when it or the row above it is selected.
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
    }
}
