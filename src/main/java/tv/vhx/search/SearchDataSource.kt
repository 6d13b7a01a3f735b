/*
 * Loads one search's result pages for the paging library and posts LOADING, LOADED or an error to
 * the network state it was given. Each load blocks on the API call. countSum adds up the items
 * received so far and decides whether a next page key exists. loadedFirstPage lets the view model
 * tell when this search's first page is in.
 */
package tv.vhx.search

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.lists.Listable
import tv.vhx.util.NetworkState

/**
 * The pages of one search: the product's videos or its collections ([type], as the API names them) for a query.
 * Pages load on the paging fetch thread, so each load waits for its answer.
 */
class SearchDataSource private constructor(
    val search: SearchViewModel.Search,
    private val type: String,
    private val networkState: MutableLiveData<NetworkState>
) : PageKeyedDataSource<Int, Listable>() {

    companion object {
        const val VIDEOS = "videos"
        const val COLLECTIONS = "collections"
    }

    /**
     * Each factory carries one Search. All sources of a type write to the same network state.
     */
    class Factory(
        private val search: SearchViewModel.Search,
        private val type: String,
        private val networkState: MutableLiveData<NetworkState>
    ) : DataSource.Factory<Int, Listable>() {
        override fun create(): DataSource<Int, Listable> = SearchDataSource(search, type, networkState)
    }

    @Volatile
    var loadedFirstPage = false
        private set

    /**
     * Items received so far, across all pages. It is compared with the total to decide whether to
     * ask for another page.
     */
    private var countSum = 0

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, Listable>) {
        networkState.postValue(NetworkState.LOADING)
        // On failure loadPage has already posted the error, and nothing more happens here.
        val page = loadPage(1) ?: return

        countSum = page.count
        loadedFirstPage = true
        // There is no previous key, since pages only go forward. For example, a total of 25 with
        // 10 items on the first page gives next key 2.
        callback.onResult(page.items.map { Listable.Item(it) }, null, if (page.total > countSum) 2 else null)
        networkState.postValue(NetworkState.LOADED)
    }

    /**
     * Empty, because loading starts at page 1 and there is nothing before it.
     */
    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Listable>) {}

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Listable>) {
        val page = loadPage(params.key) ?: return

        countSum += page.count
        // For example, with a total of 25 and two pages of 10, countSum is 20, so the next key is
        // 3. After 5 more items it reaches 25, and the null key ends paging.
        callback.onResult(page.items.map { Listable.Item(it) }, if (page.total > countSum) params.key + 1 else null)
    }

    private fun loadPage(page: Int): ItemListPage<Item>? =
        try {
            VimeoOTTApiClient.getBrandedProductApiClient().search(search.query, type, page).blockingGet()
        } catch (e: Exception) {
            networkState.postValue(NetworkState.error(e.message))
            null
        }
}
