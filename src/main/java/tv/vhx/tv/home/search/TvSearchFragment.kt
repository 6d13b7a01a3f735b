/*
 * Runs a product search of videos and one of collections on each submitted query and feeds both
 * into one results adapter. Submitting swaps in sources bound to the new query, then refreshes.
 * Selections go to the adapter and clicks go to the default item handler.
 */
package tv.vhx.tv.home.search

import android.os.Bundle
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import io.reactivex.Single
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.search.SearchDataSource
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.download.manager.productApiClient

/**
 * The search page: the product's videos and collections matching the query, as the phone's search finds them.
 */
class TvSearchFragment : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {

    /**
     * Starts with sources for the empty query; a submit replaces them.
     */
    private val searchAdapter = TvSearchAdapter(source("", SearchDataSource.VIDEOS), source("", SearchDataSource.COLLECTIONS))

    /**
     * The query is captured when the source is made, so a new query needs new sources. For
     * example, source("yoga", VIDEOS) then calls search("yoga", VIDEOS, page) for each page asked
     * for.
     */
    private fun source(query: String, type: String): (Int) -> Single<ItemListPage<Item>> = { page -> productApiClient.search(query, type, page) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        setOnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            searchAdapter.onItemSelected(itemViewHolder, item, rowViewHolder, row as? ListRow)
        }
        setOnItemViewClickedListener(object : DefaultItemViewClickedListener {
            override fun getActivity() = this@TvSearchFragment.activity as? TvHomeActivity
        })
        // The adapter shows its rows once both searches have answered, while its state is observed.
        searchAdapter.searchState.observe(this) {}
    }

    override fun getResultsAdapter(): ObjectAdapter = searchAdapter

    /**
     * Returning false means typing alone starts no search; only a submit does.
     */
    override fun onQueryTextChange(newQuery: String): Boolean = false

    override fun onQueryTextSubmit(query: String): Boolean {
        searchAdapter.lastQuery = query
        searchAdapter.setVideoDataSource(source(query, SearchDataSource.VIDEOS))
        searchAdapter.setCollectionDataSource(source(query, SearchDataSource.COLLECTIONS))
        // Refresh comes last, so it uses the sources just set for this query.
        searchAdapter.refresh()
        return true
    }
}
