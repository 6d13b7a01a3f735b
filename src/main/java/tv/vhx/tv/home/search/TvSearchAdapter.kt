/*
 * Builds a Leanback search result list with two paged rows, one for videos and one for
 * collections, each loading pages through a page-number-to-Single source. Every network state
 * change from either row adapter passes through a MediatorLiveData into onNetworkStateChanged,
 * which folds both statuses into one SearchState. The searchState mapping inserts both rows when a
 * result or no-result state arrives while the outer list is empty. Callers swap sources with the
 * setters and then call refresh, and row selections are forwarded to the row's own adapter so it
 * can page further.
 */
package tv.vhx.tv.home.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.extension.forceMainThread
import tv.vhx.tv.presenter.BigDescriptionListRowPresenter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.PagedTypedArrayAdapter
import tv.vhx.tv.utils.TypedArrayAdapter
import tv.vhx.util.NetworkState

class TvSearchAdapter(
    videoDataSource: (Int) -> Single<out ItemListPage<out Item>>,
    collectionDataSource: (Int) -> Single<out ItemListPage<out Item>>
) : TypedArrayAdapter<ListRow>(BigDescriptionListRowPresenter()), BaseOnItemViewSelectedListener<ListRow> {

    enum class SearchState {
        NO_RESULTS,
        SEARCHING,
        RESULTS,
        ERROR
    }

    /* Members */

    var lastQuery: String? = null

    /**
     * Derived through Transformations.map, so the mapping and its row insertion run only while
     * something observes it.
     */
    val searchState: LiveData<SearchState>

    private val videoTitle: String by lazy { VHXApplication.getString(R.string.general_item_detail_video_plural_text) }

    private val collectionTitle: String by lazy { VHXApplication.getString(R.string.general_item_detail_collection_plural_text) }

    private val videoRowAdapter: SearchPagedTypedArrayAdapter<Item>
    private val collectionRowAdapter: SearchPagedTypedArrayAdapter<Item>

    private val fetchListener = MediatorLiveData<SearchState>()

    /* Initialization */

    init {
        videoRowAdapter = SearchPagedTypedArrayAdapter(videoDataSource)
        collectionRowAdapter = SearchPagedTypedArrayAdapter(collectionDataSource)

        // A change in either row re-evaluates the combined state of both rows.
        fetchListener.addSource(videoRowAdapter.networkState) { onNetworkStateChanged() }
        fetchListener.addSource(collectionRowAdapter.networkState) { onNetworkStateChanged() }

        // Row headers capture totals when they are built. Refresh clears the outer list, so the
        // next RESULTS or NO_RESULTS rebuilds both rows with the new counts.
        searchState = Transformations.map(fetchListener) { state ->
            if (this@TvSearchAdapter.size() == 0 && (state == SearchState.RESULTS || state == SearchState.NO_RESULTS)) {
                forceMainThread {
                    setItems(listOf(createVideoListRow(), createCollectionListRow()), null)
                }
            }
            state
        }
    }

    /* BaseOnItemViewSelectedListener */

    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: ListRow?) {
        // The cast relies on rows carrying a SearchPagedTypedArrayAdapter, which is true of every
        // row built by the two create methods.
        row?.apply { (adapter as SearchPagedTypedArrayAdapter<*>).onItemSelected(itemViewHolder, item, rowViewHolder, row) }
    }

    /* Actions */

    internal fun createVideoListRow(): ListRow {
        val total = videoRowAdapter.totalItems
        // For example, a total of 12 gives the title followed by " (12)" and an empty description,
        // while 0 adds the no-results text.
        val header = HeaderItem("$videoTitle (${videoRowAdapter.totalItems})").apply {
            description =
                if (total == 0) VHXApplication.getString(R.string.search_no_results_text)
                else ""
        }
        return ListRow(header, videoRowAdapter)
    }

    internal fun createCollectionListRow(): ListRow {
        val total = collectionRowAdapter.totalItems
        val header = HeaderItem("$collectionTitle (${collectionRowAdapter.totalItems})").apply {
            description =
                if (total == 0) VHXApplication.getString(R.string.search_no_results_text)
                else ""
        }
        return ListRow(header, collectionRowAdapter)
    }

    /**
     * Failure is checked first. With rows already shown, failed rows just retry their next page.
     * With no rows shown, the state becomes ERROR. When both rows succeed, the state is RESULTS if
     * either row holds items. Any other mix, including a null status, posts SEARCHING only while
     * no rows are shown.
     */
    private fun onNetworkStateChanged() {
        val adapters = listOf(videoRowAdapter, collectionRowAdapter)
        if (adapters.any { it.networkStatus == NetworkState.Status.FAILED }) {
            if (size() > 0) {
                adapters.filter { it.networkStatus == NetworkState.Status.FAILED }
                    .forEach { adapter -> adapter.fetchNextPage() }
                return
            } else {
                fetchListener.postValue(SearchState.ERROR)
            }
        } else if (adapters.all { it.networkStatus == NetworkState.Status.SUCCESS }) {
            fetchListener.postValue(
                if (adapters.any { it.size() > 0 }) SearchState.RESULTS
                else SearchState.NO_RESULTS
            )
        } else if (size() == 0) {
            fetchListener.postValue(SearchState.SEARCHING)
        }
    }

    /**
     * Disposes the row adapter before swapping in the new page source. No fetch is started here,
     * so refresh is still needed.
     */
    fun setVideoDataSource(source: (Int) -> Single<out ItemListPage<out Item>>) {
        videoRowAdapter.dispose()
        videoRowAdapter.dataSource = source
    }

    fun setCollectionDataSource(source: (Int) -> Single<out ItemListPage<out Item>>) {
        collectionRowAdapter.dispose()
        collectionRowAdapter.dataSource = source
    }

    fun refresh() {
        // Empties the outer list so searchState re-inserts freshly built rows once the new search
        // settles.
        forceMainThread { clear() }
        // the rows' states are the last search's until their fetches post: reset them first
        forceMainThread { listOf(videoRowAdapter, collectionRowAdapter).forEach { it.networkState.value = NetworkState.LOADING } }
        videoRowAdapter.refresh()
        collectionRowAdapter.refresh()
    }

    /**
     * Leaves the outer rows and the current searchState untouched.
     */
    fun reset() {
        lastQuery = null
        videoRowAdapter.dispose()
        videoRowAdapter.clear()
        collectionRowAdapter.dispose()
        collectionRowAdapter.clear()
    }

    /* SearchPagedTypedArrayAdapter */

    private class SearchPagedTypedArrayAdapter<T : Item>(
        dataSource: (Int) -> Single<out ItemListPage<out T>>
    ) : PagedTypedArrayAdapter<T>(false, PAGE_SIZE, CardPresenter(false, false, false)), BaseOnItemViewSelectedListener<ListRow> {

        companion object {
            /**
             * Also sets the paging threshold: with 50, a fetch is triggered once 25 or fewer items
             * remain after the selection.
             */
            const val PAGE_SIZE = 50
        }

        /* Initialization */

        init {
            this.dataSource = dataSource
        }

        /* BaseOnItemViewSelectedListener */

        override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: ListRow?) {
            row?.let {
                // Load the next page once the selection gets within half a page of the end
                val remaining = size().minus(indexOf(item).plus(1))
                if (remaining <= pageSize.div(2)) fetchNextPage()
            }
        }

        /* Getters */

        val networkStatus: NetworkState.Status?
            get() = networkState.value?.status

        override val placeHolder: T get() {
            throw Exception("Should not have placeholder for ${javaClass.name}")
        }

        /* Actions */

        override fun clear() {
            // Uses the same forceMainThread wrapper as the outer adapter's clear and setItems
            // calls.
            forceMainThread {
                super.clear()
            }
        }
    }
}
