/*
 * Resolves a category id into a collection header and a paged grid adapter for the TV category
 * screen. The ids -1, -2 and -3 and the purchase flag map to resume, watchlist and purchase
 * sources, and any other id loads a regular collection. loadItem runs the request on the IO
 * scheduler, posts the header to item, then builds the adapter, attaches a page source and
 * requests its first page. The adapter's own network state is relayed into networkState. refresh
 * and fetchNextPage only reach the adapter once loadItem has posted it.
 */
package tv.vhx.tv.category

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.room.EmptyResultSetException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.thumbnailTypeOrDefault
import tv.vhx.api.models.item.Item
import tv.vhx.extension.addToContainer
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.productApiClient

class TvCategoryViewModel : ViewModel() {

    /**
     * Holds the loadItem subscription so that onCleared can dispose it if the request is still
     * running.
     */
    private val disposables = CompositeDisposable()

    val item = MutableLiveData<Item>()
    val gridAdapter = MutableLiveData<ItemArrayAdapter>()

    val networkState = MutableLiveData<NetworkState>()
    /**
     * Copies each state change from the adapter's network state into this model's networkState, so
     * observers only need this model's networkState.
     */
    private val gridAdapterNetworkObserver = Observer<NetworkState> { networkState.postValue(it) }

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
        // The relay is attached with observeForever, so it is not removed by any lifecycle and
        // must be detached here.
        gridAdapter.value?.networkState?.removeObserver(gridAdapterNetworkObserver)
    }

    // Special ids: -1 resume watching, -2 watchlist, -3 purchases
    fun loadItem(itemId: Long, isPurchase: Boolean) {
        // The purchase flag takes precedence over the id, so a purchase screen uses the purchases
        // collection for any id.
        val items = when {
            itemId == -3L || isPurchase -> {
                // Uses the purchase page total as the item count and the title as the name, with
                // an empty string when the title is null.
                PurchaseManager.getPurchasesCollection().map { it.collection.copy(name = it.collection.title.orEmpty(), itemsCount = it.page.total) }
            }
            itemId == -2L -> {
                productApiClient.productRemoteAPIClient.getWatchlist(
                    VimeoOTTApiClient.settings.collectionsPageSize
                ).map {
                    // Builds a synthetic header that keeps the negative id, so the id check in
                    // onSuccess can still pick the watchlist page source.
                    Collection(
                        id = itemId,
                        name = VHXApplication.getString(R.string.general_section_my_list_text),
                        itemsCount = it.total
                    )
                }
            }
            itemId == -1L -> {
                productApiClient.productRemoteAPIClient.getResume(
                    VimeoOTTApiClient.settings.collectionsPageSize
                ).map {
                    Collection(
                        id = itemId,
                        name = VHXApplication.getString(R.string.general_section_resume_watching_text),
                        itemsCount = it.total
                    )
                }
            }
            else -> {
                // Regular collections are loaded by id, and an id of 5 loads collection 5 as is.
                productApiClient.collection(itemId).get()
            }
        }
        items
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    if (it is EmptyResultSetException) {
                        // Room reports a query that returns no row this way, so it ends loading
                        // without showing an error.
                        networkState.postValue(NetworkState.LOADED)
                    } else {
                        networkState.postValue(NetworkState.error(it.message))
                    }
                },
                onSuccess = { collection ->
                    this@TvCategoryViewModel.item.postValue(collection)

                    val cardPresenter = CardPresenter(
                        thumbnailType = collection.thumbnailTypeOrDefault
                    )
                    gridAdapter.postValue(
                        ItemArrayAdapter(
                            collection, false, cardPresenter,
                            VimeoOTTApiClient.settings.collectionsPageSize
                        ).apply {
                            // Only the special ids replace the page source, and other ids keep the
                            // adapter's default. With the purchase flag and an id such as 7, no
                            // branch matches.
                            when (itemId) {
                                -2L -> {
                                    dataSource = { page ->
                                        productApiClient.productRemoteAPIClient.getWatchlist(
                                            VimeoOTTApiClient.settings.collectionsPageSize,
                                            page
                                        )
                                    }
                                }
                                -1L -> {
                                    dataSource = { page ->
                                        productApiClient.productRemoteAPIClient.getResume(
                                            VimeoOTTApiClient.settings.collectionsPageSize,
                                            page
                                        )
                                    }
                                }
                                -3L -> {
                                    dataSource = { page ->
                                        VimeoOTTApiClient.PurchaseApiClient.getPurchases(page)
                                    }
                                }
                                else -> {}
                            }
                            // Inside apply this is the adapter's networkState, so its changes feed
                            // the relay.
                            networkState.observeForever(gridAdapterNetworkObserver)
                            // Requests the first page so the grid fills without a separate call.
                            fetchNextPage()
                        }
                    )
                    networkState.postValue(NetworkState.LOADED)
                }
            ).addToContainer(disposables)
    }

    fun refresh(itemId: Long, isPurchase: Boolean) {
        // Without a loaded header, refresh does a full load. Otherwise it only requests the next
        // page and keeps the pages already loaded.
        if (item.value == null) {
            loadItem(itemId, isPurchase)
        } else {
            gridAdapter.value?.fetchNextPage()
        }
    }

    fun fetchNextPage() {
        // postValue sets the adapter asynchronously, so until it lands this call does nothing.
        gridAdapter.value?.fetchNextPage()
    }
}
