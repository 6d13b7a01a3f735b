/*
 * Pages through the user's purchases for a paged list, fetching numbered pages from the purchase
 * API as RxJava Singles and wrapping each purchase as a Listable item. The factory builds a fresh
 * source whenever paging asks for one and keeps the latest, so callers can cancel its request or
 * invalidate it to force a reload. Loading starts at page 1 and only moves forward. A running
 * count of items received, compared with the server's total, decides whether another page key is
 * offered. Every source built by one factory posts loading, loaded or error states to the same
 * network state LiveData.
 */
package tv.vhx.lists.tvod

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.extension.debugLog
import tv.vhx.lists.Listable
import tv.vhx.util.NetworkState

class PurchaseDataSource private constructor(
        private val networkState: MutableLiveData<NetworkState>
) : PageKeyedDataSource<Int, Listable>() {

    class Factory(val networkState: MutableLiveData<NetworkState>) : DataSource.Factory<Int, Listable>() {
        /**
         * postValue updates this asynchronously, so dispose or invalidateSources called right
         * after create can still reach the previous source.
         */
        private val lastSource = MutableLiveData<PurchaseDataSource>()

        fun dispose() { lastSource.value?.dispose() }
        fun invalidateSources() { lastSource.value?.invalidate() }

        override fun create(): DataSource<Int, Listable> {
            val source = PurchaseDataSource(networkState)
            lastSource.postValue(source)
            return source
        }
    }

    private var disposable: Disposable? = null
    /**
     * Items received so far across all pages; e.g. total 25 in pages of 10 gives 10 then 20 (next
     * key 3), then 25, where no next key is returned and paging stops.
     */
    private var countSum = 0

    override fun invalidate() {
        // Cancels any running request before the source is marked invalid, so its success callback
        // no longer runs.
        disposable?.dispose()
        super.invalidate()
    }

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, Listable>) {
        // Logged-out users get a single EmptyState row with no page keys, so no request is made
        // and nothing more is loaded.
        if (!VHXApplication.preferences.isLoggedIn) {
            callback.onResult(listOf(Listable.EmptyState), null, null)
            return
        }

        val initPage = 1
        disposable = loadItems(initPage)
                .subscribeBy(
                        onError = {
                            debugLog("Error on loadInitial(page:$initPage)", it)
                        },
                        onSuccess = {
                            countSum = it.count
                            val nextPageKey = initPage + 1
                            callback.onResult(
                                    mapListables(it),
                                    null,
                                    if (it.total > countSum) nextPageKey else null
                            )
                            networkState.postValue(NetworkState.LOADED)
                        }
                )
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Listable>) {
        // Pages only ever follow page 1, so there is never an earlier page to load.
        return
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Listable>) {
        // Each new request replaces the stored disposable, so dispose and invalidate cancel only
        // the latest one.
        disposable = loadItems(params.key)
                .subscribeBy(
                        onError = {
                            debugLog("Error on loadAfter(page:${params.key})", it)
                        },
                        onSuccess = {
                            countSum += it.count
                            val nextPageKey = params.key + 1
                            callback.onResult(
                                    mapListables(it),
                                    if (it.total > countSum) nextPageKey else null
                            )
                            networkState.postValue(NetworkState.LOADED)
                        }
                )
    }

    private fun mapListables(itemResults: ItemListPage<Purchase>) = itemResults.items.map { Listable.Item(it) }

    private fun loadItems(page: Int): Single<ItemListPage<Purchase>> {
        return VimeoOTTApiClient.PurchaseApiClient.getPurchases(page)
                .doOnSubscribe { networkState.postValue(NetworkState.LOADING) }
                .doOnError { e -> networkState.postValue(NetworkState.error(e.message)) }
    }

    private fun dispose() {
        disposable?.dispose()
    }
}
