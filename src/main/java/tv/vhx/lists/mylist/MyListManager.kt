/*
 * Keeps a synchronized set of the ids on the customer's watchlist, so screens can ask at once
 * whether an item is on it. refreshMyList fills the set, at construction when logged in, and each
 * successful add or remove call updates it. The API calls run on the io scheduler.
 */
package tv.vhx.lists.mylist

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

/**
 * The customer's My List (the API's watchlist) in a product, and which items are on it.
 */
class MyListManager(private val productApiClient: VimeoOTTApiClient.ProductApiClient) {

    private val itemIds: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    init {
        if (VHXApplication.preferences.isLoggedIn) {
            // Errors are dropped, leaving the set empty.
            refreshMyList().onErrorComplete().subscribe()
        }
    }

    fun isOnMyList(item: Item): Boolean = isOnMyList(item.id)

    fun isOnMyList(itemId: Long): Boolean = itemIds.contains(itemId)

    /**
     * Reads the whole list again from the API.
     */
    fun refreshMyList(): Completable {
        val pageSize = VimeoOTTApiClient.settings.collectionsPageSize
        // Reads pages from 1 onward, blocking on each, while page times pageSize is below total;
        // with pageSize 20 and total 45, pages 1, 2 and 3 are read.
        fun ids(page: Int): List<Long> = productApiClient.productRemoteAPIClient.getWatchlist(pageSize, page).blockingGet().let { result ->
            result.items.map { it.id } + if (page * pageSize < result.total) ids(page + 1) else emptyList()
        }
        return Completable.fromAction {
            val ids = ids(1)
            // Cleared and refilled under the set's own lock, which contains also takes, so readers
            // never see a half-filled set.
            synchronized(itemIds) {
                itemIds.clear()
                itemIds.addAll(ids)
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * The set changes only when the call completes, so a failed call leaves it as it was.
     */
    fun addToWatchlist(item: Item, parentCollectionId: Long?, screen: Screen): Completable =
        productApiClient.productRemoteAPIClient.addToWatchlist(hrefOf(item)).doOnComplete { itemIds.add(item.id) }.subscribeOn(Schedulers.io())

    fun removeFromWatchlist(item: Item, parentCollectionId: Long?, screen: Screen): Completable =
        productApiClient.productRemoteAPIClient.removeFromWatchlist(hrefOf(item)).doOnComplete { itemIds.remove(item.id) }.subscribeOn(Schedulers.io())

    /**
     * Prefers the item's own self link; otherwise builds one from the base URL, so video 42 gives
     * base/videos/42, and any non-video uses the collections path.
     */
    private fun hrefOf(item: Item): String = when (item) {
        is Video -> item.links.self?.href
        is Collection -> item.links.self?.href
        else -> null
    } ?: "${VHXApplication.preferences.baseUrl}/${if (item is Video) "videos" else "collections"}/${item.id}"
}
