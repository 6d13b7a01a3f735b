package tv.vhx.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.lists.Listable
import tv.vhx.util.NetworkState

/**
 * The search tab's results: the product's videos and its collections for the latest query, each paged.
 */
class SearchViewModel : ViewModel() {

    /** One search; a repeated query is a new search. */
    class Search(val query: String)

    private val searches = MutableLiveData<Search>()

    private val videoState = MutableLiveData<NetworkState>()
    private val collectionState = MutableLiveData<NetworkState>()

    val videoNetworkState: LiveData<NetworkState> = videoState
    val collectionNetworkState: LiveData<NetworkState> = collectionState

    val videoResults: LiveData<PagedList<Listable>> = results(SearchDataSource.VIDEOS, videoState)
    val collectionResults: LiveData<PagedList<Listable>> = results(SearchDataSource.COLLECTIONS, collectionState)

    private fun results(type: String, state: MutableLiveData<NetworkState>): LiveData<PagedList<Listable>> =
        Transformations.switchMap(searches) { search ->
            val config = PagedList.Config.Builder()
                .setPageSize(VimeoOTTApiClient.settings.collectionsPageSize)
                .setEnablePlaceholders(false)
                .build()
            LivePagedListBuilder(SearchDataSource.Factory(search, type, state), config).build()
        }

    fun search(query: String) {
        searches.value = Search(query)
    }

    /**
     * Whether the first pages of both the videos and the collections of the latest search are in.
     */
    fun loadedBothFirstPages(): Boolean = listOf(videoResults.value, collectionResults.value).all { results ->
        (results?.dataSource as? SearchDataSource)?.let { it.search === searches.value && it.loadedFirstPage } == true
    }
}
