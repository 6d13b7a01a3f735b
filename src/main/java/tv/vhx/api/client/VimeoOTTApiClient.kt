/*
 * Fronts the remote API with client objects, one ProductApiClient per product and, within it, one
 * VideoApiClient or CollectionApiClient per id, each obtained from an ApiClientCache. Most fetches
 * store a successful answer through VimeoOTTLocalStorage in doOnSuccess. On error they fall back
 * to the stored row, and they re-emit the original API error when no row exists. Every API request
 * is subscribed on the io scheduler. forcePlay and forceDownload set one-shot flags that send the
 * next video fetch to the API. PurchaseApiClient also keeps an in-memory access cache, which
 * clearLeaseCache empties.
 */
package tv.vhx.api.client

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseAccessResponse
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.util.Branded
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The app's access to the VHX API: each answer is kept in [VimeoOTTLocalStorage], which answers
 * instead when the API cannot be reached.
 */
object VimeoOTTApiClient {

    /**
     * Read on every request, so a change applies to the next call. browse uses browsePageSize, and
     * every other paged call uses collectionsPageSize.
     */
    class Settings {
        var browsePageSize = 10
        var collectionsPageSize = 20
    }

    val settings = Settings()

    val offlineContentApi = OfflineContentApi()

    /**
     * product() asks it by product id, passing a factory that builds a ProductApiClient.
     */
    private val productApiClients = ApiClientCache<ProductApiClient>()

    /**
     * Set by [forcePlay] and [forceDownload]: the next video fetched to play or to download comes
     * from the API even when a stored copy was asked for.
     */
    private var playNeedsRemote = false
    /**
     * Each flag covers one fetch: the get overload that reads it sets it back to false at once,
     * even if that fetch later fails or is never subscribed.
     */
    private var downloadNeedsRemote = false

    private val api: VimeoOTTRemoteApiClient.Api
        get() = VimeoOTTRemoteApiClient.api

    fun product(product: Product): ProductApiClient = productApiClients.get(product.id) { ProductApiClient(product) }

    fun clearOfflineContent() = offlineContentApi.clear()

    fun clearLeaseCache() = PurchaseApiClient.accessCache.clear()

    fun forcePlay() {
        playNeedsRemote = true
    }

    fun forceDownload() {
        downloadNeedsRemote = true
    }

    private fun sortOf(ascending: Boolean) = if (ascending) "asc" else "desc"

    class ProductApiClient(val product: Product) {

        private val videoApiClients = ApiClientCache<VideoApiClient>()
        private val collectionApiClients = ApiClientCache<CollectionApiClient>()

        val productRemoteAPIClient = VimeoOTTRemoteApiClient.ProductRemoteApiClient()

        /**
         * Built with this client, so each ProductApiClient has its own MyListManager.
         */
        val myListManager = MyListManager(this)

        fun video(videoId: Long): VideoApiClient = videoApiClients.get(videoId) { VideoApiClient(videoId) }

        fun collection(collectionId: Long): CollectionApiClient = collectionApiClients.get(collectionId) { CollectionApiClient(collectionId) }

        fun collection(collection: Collection): CollectionApiClient = collection(collection.id)

        /**
         * A page of the product's browse rows.
         */
        fun items(page: Int = 1): Single<ItemListPage<Collection>> =
            api.browse(product.id, page, settings.browsePageSize)
                .doOnSuccess { result -> result.items.forEach { VimeoOTTLocalStorage.withCollection(it).store() } }
                .subscribeOn(Schedulers.io())

        /**
         * Nothing is stored, so there is no offline fallback; each filter may be null.
         */
        fun searchForVideos(cast: String?, crew: String?, genre: String?, tag: String?, page: Int = 1): Single<ItemListPage<Item>> =
            api.search(product.id, cast, crew, genre, tag, page, settings.collectionsPageSize).subscribeOn(Schedulers.io())

        /**
         * A page of the product's videos or collections ([type] "videos" or "collections") whose name or description holds [query].
         */
        fun search(query: String, type: String, page: Int = 1): Single<ItemListPage<Item>> =
            api.search(product.id, query, type, page, settings.collectionsPageSize).subscribeOn(Schedulers.io())
    }

    class VideoApiClient(val videoId: Long) {

        enum class FetchPriorityStrategy {
            /** From the API, or the stored copy when the API fails. */
            COMBINED,
            /** The stored copy, or the API's when none is stored. */
            LOCAL
        }

        /**
         * Both sources are built up front, but only the chosen one is subscribed first. COMBINED,
         * or a pending forcePlay, tries the API and stores its answer. If the API fails, it falls
         * back to the stored video and re-emits the API's error when none is stored. LOCAL tries
         * the stored video first and falls back to the API.
         */
        fun get(strategy: FetchPriorityStrategy = FetchPriorityStrategy.COMBINED): Single<Video> {
            val remote = api.video(videoId).doOnSuccess { VimeoOTTLocalStorage.withVideo(it).store() }
            val local = VimeoOTTLocalStorage.getVideo(videoId)
            val fromRemote = strategy == FetchPriorityStrategy.COMBINED || playNeedsRemote
            // Cleared before anything is subscribed, so the flag affects only this call.
            playNeedsRemote = false
            return (if (fromRemote) remote.onErrorResumeNext { error -> local.onErrorResumeNext(Single.error(error)) } else local.onErrorResumeNext(remote))
                .subscribeOn(Schedulers.io())
        }

        /**
         * The video to download: from the API, or [get] with its stored copy [allowingStored].
         */
        fun get(allowingStored: Boolean): Single<Video> {
            // allowingStored false, or a pending forceDownload, gives COMBINED; for example,
            // allowingStored true with no flag gives LOCAL. The inner get also reads and clears
            // playNeedsRemote, so a pending forcePlay still forces the API here.
            val fromRemote = !allowingStored || downloadNeedsRemote
            downloadNeedsRemote = false
            return get(if (fromRemote) FetchPriorityStrategy.COMBINED else FetchPriorityStrategy.LOCAL)
        }

        /**
         * Falls back to stored subtitles only when some exist; an empty stored list re-emits the
         * API's error instead of an empty result.
         */
        fun subtitles(): Single<List<Subtitle>> =
            api.subtitles(videoId)
                .doOnSuccess { VimeoOTTLocalStorage.withSubtitles(videoId, it).store() }
                .onErrorResumeNext { error ->
                    VimeoOTTLocalStorage.database.subtitles().listByVideo(videoId).flatMap { if (it.isEmpty()) Single.error(error) else Single.just(it) }
                }
                .subscribeOn(Schedulers.io())

        /**
         * The answer is saved as a copy with this client's videoId, so the stored row is found by
         * this id on fallback.
         */
        fun playState(): Single<PlayState> =
            api.playState(videoId)
                .doOnSuccess { VimeoOTTLocalStorage.database.playStates().save(it.copy(videoId = videoId)) }
                .onErrorResumeNext { error -> VimeoOTTLocalStorage.database.playStates().get(videoId).onErrorResumeNext(Single.error(error)) }
                .subscribeOn(Schedulers.io())

        /**
         * Saves where the customer is in the video, both given in milliseconds.
         */
        fun updatePlayState(timecodeMs: Long, durationMs: Long): Completable =
            api.updatePlayState(videoId, mapOf("timecode" to TimeUnit.MILLISECONDS.toSeconds(timecodeMs), "duration" to TimeUnit.MILLISECONDS.toSeconds(durationMs)))
                .doOnSuccess { VimeoOTTLocalStorage.database.playStates().save(it.copy(videoId = videoId)) }
                .ignoreElement()
                .subscribeOn(Schedulers.io())

        /**
         * Only the page's items are returned; nothing is stored and there is no offline fallback.
         */
        fun upNextVideos(collectionId: Long?, purchaseId: Long?): Single<List<Video>> =
            api.upNext(videoId, collectionId, purchaseId).map { it.items }.subscribeOn(Schedulers.io())

        /**
         * The returned file is saved as a copy carrying this client's videoId.
         */
        fun file(qualitySelfUrl: String): Single<VideoFile> =
            api.file(qualitySelfUrl)
                .doOnSuccess { VimeoOTTLocalStorage.database.videoFiles().save(it.copy(videoId = videoId)) }
                .subscribeOn(Schedulers.io())
    }

    class CollectionApiClient(val collectionId: Long) {

        /** The collection, with the videos among its items (first page, in the API's order). */
        fun get(): Single<Collection> =
            api.collection(collectionId)
                .flatMap { collection ->
                    api.collectionItems(collectionId, 1, settings.collectionsPageSize, sortOf(true))
                        .map { page -> collection.apply { videos = page.items.filterIsInstance<Video>() } }
                }
                .doOnSuccess { VimeoOTTLocalStorage.withCollection(it).store() }
                .onErrorResumeNext { error -> VimeoOTTLocalStorage.database.collections().get(collectionId).onErrorResumeNext(Single.error(error)) }
                .subscribeOn(Schedulers.io())

        /**
         * A page of the collection's items, [sortAscending] in the collection's order or else the
         * reverse; the stored items when the API fails.
         */
        fun items(page: Int = 1, sortAscending: Boolean = true): Flowable<ItemListPage<Item>> {
            // Read once, so the request and the stored positions use the same page size even if
            // settings change meanwhile.
            val perPage = settings.collectionsPageSize
            return api.collectionItems(collectionId, page, perPage, sortOf(sortAscending))
                .doOnSuccess { result ->
                    val start = (page - 1) * perPage
                    // Positions count from the start of the collection in ascending order.
                    // Ascending page 2 of 20 gives 20 through 39. Descending with total 50, page 1
                    // gives 49, 48 and so on, so reversed pages are stored in collection order.
                    val positions = result.items.indices.map { if (sortAscending) start + it else result.total - 1 - start - it }
                    VimeoOTTLocalStorage.withItems(collectionId, positions, result.items).store()
                }
                .onErrorResumeNext { error ->
                    VimeoOTTLocalStorage.getItems(collectionId).flatMap { items ->
                        val ordered = if (sortAscending) items else items.reversed()
                        // The fallback pages the stored list itself; page 2 with perPage 20 skips
                        // 20 items. An empty store re-emits the error, but a non-empty store with
                        // too few items gives an empty page, not an error.
                        val pageItems = ordered.drop((page - 1) * perPage).take(perPage)
                        if (items.isEmpty()) Single.error(error) else Single.just(ItemListPage(pageItems.size, items.size, null, pageItems))
                    }
                }
                .subscribeOn(Schedulers.io())
                .toFlowable()
        }

        /**
         * The collection's videos that the customer started and did not finish, latest first.
         */
        fun resume(): Single<ItemListPage<Video>> =
            if (!VHXApplication.preferences.isLoggedIn) Single.just(ItemListPage())
            else VimeoOTTRemoteApiClient.resume(collectionId, settings.collectionsPageSize).subscribeOn(Schedulers.io())
    }

    object PurchaseApiClient {

        /**
         * Keyed by purchase id. Only answers with hasAccess true are kept, so denied or unknown
         * access is asked again on every call.
         */
        internal val accessCache = HashMap<Long, PurchaseAccessResponse>()

        fun getPurchases(page: Int = 1): Single<ItemListPage<Purchase>> =
            VimeoOTTRemoteApiClient.PurchaseRemoteApiClient.purchases(page, settings.collectionsPageSize)
                .doOnSuccess { result ->
                    result.items.forEach { it.lastApiSync = Date() }
                    // Every purchase is stamped with the sync time before being stored; there is
                    // no offline fallback for this list.
                    VimeoOTTLocalStorage.withPurchases(result.items).store()
                }
                .subscribeOn(Schedulers.io())

        /**
         * Stamped and stored like getPurchases, but falls back to the stored purchase on error.
         */
        fun getPurchase(purchaseId: Long): Single<Purchase> =
            api.purchase(purchaseId)
                .doOnSuccess { VimeoOTTLocalStorage.withPurchases(listOf(it.apply { lastApiSync = Date() })).store() }
                .onErrorResumeNext { error -> VimeoOTTLocalStorage.database.purchases().get(purchaseId).onErrorResumeNext(Single.error(error)) }
                .subscribeOn(Schedulers.io())

        /** The purchase that holds the video (the first, where several do). */
        fun purchaseOfVideo(videoId: Long): Single<Purchase> =
            api.purchasesOfVideo(videoId).map { it.items.first() }.subscribeOn(Schedulers.io())

        /**
         * The stored rentals that have expired.
         */
        fun getExpiredPurchases(): Single<List<Purchase>> =
            VimeoOTTLocalStorage.database.purchases().expired(Date().time).subscribeOn(Schedulers.io())

        /**
         * Read only from the store, which items() fills through withPurchaseItems.
         */
        fun getPurchaseInfos(purchaseId: Long): Single<List<PurchaseItem>> =
            VimeoOTTLocalStorage.database.purchaseInfos().getForPurchase(purchaseId).subscribeOn(Schedulers.io())

        /**
         * The stored purchase is deleted only after the API call completes.
         */
        fun deletePurchase(purchaseId: Long): Completable =
            api.deletePurchase(purchaseId)
                .doOnComplete { VimeoOTTLocalStorage.database.purchases().delete(purchaseId) }
                .subscribeOn(Schedulers.io())

        fun items(purchaseId: Long, page: Int = 1): Single<ItemListPage<Item>> =
            api.purchaseItems(purchaseId, page, settings.collectionsPageSize)
                .doOnSuccess { VimeoOTTLocalStorage.withPurchaseItems(purchaseId, it.items).store() }
                .subscribeOn(Schedulers.io())

        /**
         * Whether the customer may watch the purchase; kept until [clearLeaseCache].
         */
        fun access(purchaseId: Long): Single<PurchaseAccessResponse> =
            accessCache[purchaseId]?.let { Single.just(it) }
                ?: VimeoOTTRemoteApiClient.PurchaseRemoteApiClient.access(Branded.siteId.toString(), purchaseId)
                    .doOnSuccess { if (it.hasAccess == true) accessCache[purchaseId] = it }
                    .subscribeOn(Schedulers.io())
    }
}
