/*
 * Builds the leanback rows for a collection's detail screen: a details overview row at position 0,
 * followed by ListRows that each have their own ItemArrayAdapter. Selecting a row drives paging at
 * two levels. The outer list gets more rows near its end, rows a few positions ahead get their
 * first page of content, and the selected row gets more cards near its end. verifyAccess and
 * updateContinueWatching handle their results on the main thread and update the overview row's
 * actions through setupOptions and setupWatchingOption. The billing and access view models are
 * reached through the weak activity reference, so those paths give null once it is unset or
 * cleared.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelLazy

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import kotlin.math.min

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseAccessResponse
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingViewModel
import tv.vhx.tv.details.CollectionListRow
import tv.vhx.tv.details.ItemDetailsOverviewRow.ActionType
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.util.download.manager.productApiClient

class TvCollectionDetailAdapter(
    val item: Item,
    presenterSelector: PresenterSelector,
    isPurchase: Boolean
) : TvItemDetailsAdapter(item, presenterSelector, isPurchase) {

    /**
     * Non-null only when the item is a Purchase; every CardPresenter built here receives it.
     */
    internal val purchaseId: Long? = (item as? Purchase)?.id

    /**
     * Scoped to item.id; updateContinueWatching asks it for the resume list.
     */
    internal val collectionApiClient: VimeoOTTApiClient.CollectionApiClient = productApiClient.collection(item.id)

    internal val cardPresenter: CardPresenter = CardPresenter(
        showTags = true,
        purchaseId = purchaseId
    )

    /**
     * Tri-state: hasNextPage allows outer paging only when this is exactly false, so both null and
     * true block it.
     */
    internal var hasVideosRow: Boolean? = null

    private var inappDisposable: Disposable? = null

    var tvHomeActivityRef: WeakReference<TvHomeActivity>? = null

    internal var videoRowAdapter: ItemArrayAdapter? = null

    /**
     * Highest row index whose first page has been requested; onItemSelected starts its loop here
     * so rows already requested are skipped.
     */
    var lastRowContentFetchedIndex: Int = 0
    /**
     * Holds row indexes that were asked for before the row existed in the list.
     */
    private var fetchQueue: LinkedHashSet<Int> = LinkedHashSet()

    var purchaseAccessResponse: PurchaseAccessResponse? = null

    /**
     * -1 means no resume target; the first-row observer checks for a negative value to choose
     * start-watching.
     */
    var startWatchingTargetVideoId: Long = -1

    init {
        // Paging of the outer row list goes through a page source that holds this adapter as its
        // owner.
        dataSource = TvCollectionDetailAdapterPageSource(this)
    }

    override fun hasNextPage(): Boolean = (hasVideosRow == false && super.hasNextPage())

    override fun setItems(itemList: MutableList<Any?>?, callback: DiffCallback<*>?) {
        itemList?.let {
            // Shifts the input by one behind the overview row, e.g. [a, b] becomes [overview, a,
            // b]; a null list leaves the items untouched.
            val listOfItems = MutableList(itemList.size + 1) { idx ->
                if (idx == 0) {
                    detailsOverviewRow
                } else {
                    itemList[idx - 1]
                }
            }
            super.setItems(listOfItems, callback)
        }
    }

    /**
     * This adapter has no placeholder row, so any read of it throws.
     */
    override val placeHolder: ListRow
        get() = throw Exception("Should not have placeholder for ${this::class.java.name}")

    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        val currentPosition = indexOf(row)
        // fetch more rows if we are halfway the current rows
        if (hasNextPage() && (size() - (currentPosition + 1)) <= (pageSize / 2)) {
            fetchNextPage()
        }
        // From the overview row the lookahead doubles: at row 0, maxIndex = min(10, size - 1); at
        // row 3, it is min(8, size - 1).
        val multiplier = if (currentPosition == 0) 2 else 1
        val maxIndex = min(currentPosition + (VISIBLE_THRESHOLD * multiplier), items.size.dec())
        // load the next rows content
        for (f in lastRowContentFetchedIndex until maxIndex) {
            loadContentForRowAt(f + 1)
        }
        // fetch more items if we are halfway the currently selected row
        (row as? ListRow)?.let {
            val selectedRowAdapter = (it.adapter as? ItemArrayAdapter)
            selectedRowAdapter?.let {
                val objIndex = selectedRowAdapter.indexOf(item)
                // Same half-page rule inside the selected row, measured from the selected card's
                // position.
                if (selectedRowAdapter.hasNextPage() && (selectedRowAdapter.size() - (objIndex + 1)) <= (selectedRowAdapter.pageSize / 2)) {
                    selectedRowAdapter.fetchNextPage()
                }
            }
        }
    }

    private fun loadContentForRowAt(index: Int) {
        if (index < size()) {
            // Only rows past the last fetched index pass, so a row is not requested twice; index 0
            // passes regardless.
            if (index > lastRowContentFetchedIndex || index == 0) {
                ((get(index) as ListRow).adapter as? ItemArrayAdapter)?.let { rowAdapter ->
                    if (rowAdapter.currentPage == 0 && rowAdapter.isFetching().not()) {
                        // fetch first page of content
                        rowAdapter.fetchNextPage()
                        // Moves only when a fetch actually starts; a row that already has a page
                        // or is fetching leaves the index as it is.
                        lastRowContentFetchedIndex = index
                    }
                }
            }
        } else {
            fetchQueue.add(index)
        }
    }

    override fun dispose() {
        // Starts at 1 because position 0 holds the overview row.
        for (idx in 1 until items.size) {
            ((get(idx) as ListRow).adapter as? ItemArrayAdapter)?.dispose()
        }
        inappDisposable?.dispose()
        super.dispose()
    }

    /**
     * Searches the loaded cards row by row and returns the first Video, or null if no row has
     * loaded one yet.
     */
    fun getFirstVideoOrNull(): Video? =
        items.filterIsInstance<ListRow>()
            .mapNotNull { listRow -> listRow.adapter as? ItemArrayAdapter }
            .flatMap { rowAdapter -> rowAdapter.items }
            .firstOrNull { it is Video } as? Video

    /**
     * Each collection gets its own adapter and CardPresenter using the collections page size, with
     * totalItems preset from itemsCount before any page is fetched.
     */
    internal fun Collection.toCollectionListRow(): CollectionListRow<ItemArrayAdapter> =
        let { collection ->
            ItemArrayAdapter(
                collection,
                true,
                CardPresenter(
                    showTags = true,
                    purchaseId = purchaseId
                ),
                VimeoOTTApiClient.settings.collectionsPageSize
            ).apply {
                totalItems = collection.itemsCount
            }.let {
                CollectionListRow(
                    collection = collection,
                    header = HeaderItem(collection.id, collection.name),
                    adapter = it
                )
            }
        }

    /**
     * Returns text only when access is explicitly false; both an unknown (null) response and
     * granted access give null.
     */
    fun getPurchaseButtonText(): String? =
        if (purchaseAccessResponse?.hasAccess != false) {
            null
        } else {
            detailsOverviewRow.purchaseButtonText
        }

    /**
     * Resolves through a store and factory built from the activity; null if the reference is unset
     * or the activity is gone.
     */
    fun getBillingViewModel(): BillingViewModel? {
        return tvHomeActivityRef?.get()?.let { activity ->
            ViewModelLazy(
                BillingViewModel::class,
                TvCollectionDetailAdapterBillingViewModelStore(activity),
                TvCollectionDetailAdapterBillingViewModelFactory(activity)
            ).value
        }
    }

    fun getLastTvodAccessLiveData(): MutableLiveData<TvodAccessInfo?>? {
        val accessViewModel = tvHomeActivityRef?.get()?.let { activity ->
            ViewModelLazy(
                AccessViewModel::class,
                TvCollectionDetailAdapterAccessViewModelStore(activity),
                TvCollectionDetailAdapterAccessViewModelFactory(activity)
            ).value
        }
        return accessViewModel?.lastTvodAccessLiveData
    }

    /**
     * The main action is continue or start watching; START_OVER shows only for a MOVIE collection
     * while continuing.
     */
    internal fun setupWatchingOption(isContinueWatching: Boolean) {
        detailsOverviewRow.let { detailRow ->
            detailRow.setActionVisibility(
                if (isContinueWatching) {
                    ActionType.CONTINUE_WATCHING
                } else {
                    ActionType.START_WATCHING
                },
                true
            )
            detailRow.setActionVisibility(
                ActionType.START_OVER,
                (detailRow.item as? Collection)?.type == CollectionType.MOVIE && isContinueWatching
            )
            detailRow.notifyActionsChanged()
        }
    }

    internal fun setupOptions() {
        // The purchase button is set up only when both the billing view model and an access
        // response exist; the early return skips the plain notify below.
        getBillingViewModel()?.let { bm ->
            purchaseAccessResponse?.let { apr ->
                inappDisposable?.dispose()
                // The previous button subscription is disposed first, so only one stays live and
                // dispose can release it.
                inappDisposable = detailsOverviewRow.setupPurchaseButton(
                    viewModel = bm,
                    accessResponse = apr,
                    lastTvodAccessLiveData = getLastTvodAccessLiveData()
                )
                return
            }
        }
        detailsOverviewRow.notifyActionsChanged()
    }

    fun verifyAccess(purchase: Purchase): Completable {
        // Cleared first so getPurchaseButtonText returns null while the request is pending.
        purchaseAccessResponse = null
        return  VimeoOTTApiClient.PurchaseApiClient.access(purchase.id)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                purchaseAccessResponse = it
                PurchaseManager.setHasAccessFor(
                    purchase = purchase,
                    hasAccess = it.hasAccess == true
                )
                setupOptions()
                notifyItemRangeChanged(0, size())
                // Only granted access is posted here; a denial updates the buttons but posts
                // nothing.
                if (it.hasAccess == true) {
                    val tvAccessInfo = TvodAccessInfo(
                        productId = purchase.id,
                        hasAccess = true
                    )
                    getLastTvodAccessLiveData()?.postValue(tvAccessInfo)
                }
            }
            .doOnError {
                // The failure is posted with its error, and doOnError still lets the error reach
                // the Completable's subscriber.
                val transactionTvAccessInfo = TvodAccessInfo(
                    productId = purchase.id,
                    loadError = it
                )
                getLastTvodAccessLiveData()?.postValue(transactionTvAccessInfo)
                notifyItemRangeChanged(0, size())
            }
            .ignoreElement()
    }


    /**
     * Takes the first entry of the sorted resume list as the start target; an empty list leaves
     * the target at -1 and the actions unchanged.
     */
    internal fun updateContinueWatching(): Completable =
        collectionApiClient.resume()
            .observeOn(AndroidSchedulers.mainThread())
            .map(TvCollectionDetailAdapterResumeSort)
            .doOnSuccess { resumelist ->
                resumelist.firstOrNull()?.let { video ->
                    startWatchingTargetVideoId = video.id
                    setupWatchingOption(true)
                }
            }
            .observeOn(Schedulers.io())
            .ignoreElement()

    companion object {
        // Number of rows ahead of the selection whose content is preloaded.
        private const val VISIBLE_THRESHOLD = 5
    }
}
