/*
 * Declares the VHX REST endpoints as a Retrofit interface and wraps the customer-scoped ones. Each
 * call builds the service from RestClient and reads the signed-in customer id from preferences at
 * the moment of the request. Nothing is cached here. Every method returns an RxJava Single or
 * Completable, and the request is made only when that is subscribed. Paged endpoints take a
 * 1-based page and a page size and answer with an ItemListPage.
 */
package tv.vhx.api.client.remote

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseAccessResponse
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.Subtitle

/**
 * The VHX API of products, collections, videos, the customer's lists and purchases.
 */
object VimeoOTTRemoteApiClient {

    /**
     * Every path starts with "/", so Retrofit resolves it against the root of the base URL's host
     * and drops any path the base URL has.
     */
    interface Api {
        @GET("/products/{id}")
        fun product(@Path("id") productId: Long): Single<Product>

        /**
         * Lists a product's collections one page at a time.
         */
        @GET("/browse")
        fun browse(@Query("product") productId: Long, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Collection>>

        @GET("/collections/{id}")
        fun collection(@Path("id") collectionId: Long): Single<Collection>

        /**
         * The sort string goes to the server unchanged.
         */
        @GET("/collections/{id}/items")
        fun collectionItems(
            @Path("id") collectionId: Long,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int,
            @Query("sort") sort: String
        ): Single<ItemListPage<Item>>

        @GET("/videos/{id}")
        fun video(@Path("id") videoId: Long): Single<Video>

        @GET
        fun file(@Url selfUrl: String): Single<VideoFile>

        @GET("/videos/{id}/subtitles")
        fun subtitles(@Path("id") videoId: Long): Single<List<Subtitle>>

        @GET("/videos/{id}/play_state")
        fun playState(@Path("id") videoId: Long): Single<PlayState>

        /**
         * The map becomes the request body through the client's converter. The server returns the
         * stored state.
         */
        @PUT("/videos/{id}/play_state")
        fun updatePlayState(@Path("id") videoId: Long, @Body playState: Map<String, Long>): Single<PlayState>

        /**
         * Retrofit omits a query parameter whose value is null, so upNext(5, null, null) requests
         * /videos/5/up_next with no query at all.
         */
        @GET("/videos/{id}/up_next")
        fun upNext(@Path("id") videoId: Long, @Query("collection") collectionId: Long?, @Query("purchase") purchaseId: Long?): Single<ItemListPage<Video>>

        @GET("/customers/{id}/watchlist")
        fun watchlist(@Path("id") customerId: String?, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Item>>

        /**
         * Adds and removes identify the item by its href, sent as the item query parameter. Both
         * complete without a body.
         */
        @PUT("/customers/{id}/watchlist")
        fun addToWatchlist(@Path("id") customerId: String?, @Query("item") itemHref: String): Completable

        @DELETE("/customers/{id}/watchlist")
        fun removeFromWatchlist(@Path("id") customerId: String?, @Query("item") itemHref: String): Completable

        /**
         * With a null collectionId, the watching list spans everything the customer has started
         * rather than one collection.
         */
        @GET("/customers/{id}/watching")
        fun watching(
            @Path("id") customerId: String?,
            @Query("collection") collectionId: Long?,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
        ): Single<ItemListPage<Video>>

        /**
         * Metadata search: each null filter among cast, crew, genre and tag is left out of the
         * query string.
         */
        @GET("/search")
        fun search(
            @Query("product") productId: Long,
            @Query("cast") cast: String?,
            @Query("crew") crew: String?,
            @Query("genre") genre: String?,
            @Query("tag") tag: String?,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
        ): Single<ItemListPage<Item>>

        /**
         * Free-text search on the same endpoint, with a required query and type.
         */
        @GET("/search")
        fun search(
            @Query("product") productId: Long,
            @Query("q") query: String,
            @Query("type") type: String,
            @Query("page") page: Int,
            @Query("per_page") perPage: Int
        ): Single<ItemListPage<Item>>

        @GET("/customers/{id}/purchases")
        fun purchases(@Path("id") customerId: String?, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Purchase>>

        /**
         * All purchases that include this video.
         */
        @GET("/purchases")
        fun purchasesOfVideo(@Query("video") videoId: Long): Single<ItemListPage<Purchase>>

        @GET("/purchases/{id}")
        fun purchase(@Path("id") purchaseId: Long): Single<Purchase>

        /**
         * Completes with no body once the server accepts the delete.
         */
        @DELETE("/purchases/{id}")
        fun deletePurchase(@Path("id") purchaseId: Long): Completable

        @GET("/purchases/{id}/items")
        fun purchaseItems(@Path("id") purchaseId: Long, @Query("page") page: Int, @Query("per_page") perPage: Int): Single<ItemListPage<Item>>

        /**
         * Asks whether the customer may access the purchase on the given site.
         */
        @GET("/purchases/{id}/access")
        fun access(@Path("id") purchaseId: Long, @Query("site") siteId: String): Single<PurchaseAccessResponse>
    }

    /**
     * Resolves the service on every access, so callers always get whatever RestClient currently
     * provides.
     */
    internal val api: Api
        get() = RestClient.vimeoOttApi()

    /**
     * Read per request, so a sign-in or sign-out applies to the next call.
     */
    private val customerId: String?
        get() = VHXApplication.preferences.userId

    /**
     * The signed-in customer's lists in a product.
     */
    class ProductRemoteApiClient {

        /**
         * pageSize comes first here but is forwarded as per_page after page. Page defaults to 1.
         */
        fun getWatchlist(pageSize: Int, page: Int = 1): Single<ItemListPage<Item>> = api.watchlist(customerId, page, pageSize)

        /**
         * Resume row: the watching list with no collection filter.
         */
        fun getResume(pageSize: Int, page: Int = 1): Single<ItemListPage<Video>> = api.watching(customerId, null, page, pageSize)

        fun addToWatchlist(itemHref: String): Completable = api.addToWatchlist(customerId, itemHref)

        fun removeFromWatchlist(itemHref: String): Completable = api.removeFromWatchlist(customerId, itemHref)
    }

    object PurchaseRemoteApiClient {

        /**
         * productId fills the {id} path segment of /purchases/{id}/access, and siteId goes in the
         * site query.
         */
        fun access(siteId: String, productId: Long): Single<PurchaseAccessResponse> = api.access(productId, siteId)

        /**
         * The signed-in customer's purchases, paged.
         */
        fun purchases(page: Int, perPage: Int): Single<ItemListPage<Purchase>> = api.purchases(customerId, page, perPage)
    }

    /**
     * Only the first page of what the customer is watching within one collection.
     */
    fun resume(collectionId: Long, perPage: Int): Single<ItemListPage<Video>> = api.watching(customerId, collectionId, 1, perPage)
}
