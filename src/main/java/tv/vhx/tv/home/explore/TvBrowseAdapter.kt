/*
 * Turns pages of product collections from the API into leanback ListRows, one row per collection.
 * Collections whose slug is in a hidden set are dropped, and featured ones are moved to the front
 * of their page. The paged base class calls dataSource for each page. Each row holds its own
 * ItemArrayAdapter, whose items are fetched lazily through loadContentForRowAt. Requests for rows
 * that haven't arrived yet wait in fetchQueue and are retried whenever rows are added. refresh
 * resets the hidden counter, the fetch marker and the queue before reloading.
 */
package tv.vhx.tv.home.explore

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.branded.BrandedManager
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.home.explore.featured.FeaturedCardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tv.utils.PagedTypedArrayAdapter

class TvBrowseAdapter : PagedTypedArrayAdapter<ListRow>(
    false,
    VimeoOTTApiClient.settings.browsePageSize,
    TvBrowseListRowPresenter()) {

    // region Add values
    private var hiddenCollections: Int = 0
    private val product = BrandedManager.brandedProduct
    private val productApiClient = VimeoOTTApiClient.product(product)
    /**
     * Slugs of collections that are never shown as rows; init fills it from string resources.
     */
    private val hiddenElementsSlug = HashSet<String>()
    /**
     * Row indexes requested before their row exists. Being a set, repeated requests for one index
     * are kept once.
     */
    private val fetchQueue = mutableSetOf<Int>()

    init {

        val context = VHXApplication
        val browseContinueWatchingSlug = context.getString(R.string.browse_continue_watching_slug)
        hiddenElementsSlug.add(browseContinueWatchingSlug)

        val browseMyListSlug = context.getString(R.string.browse_my_list_slug)
        hiddenElementsSlug.add(browseMyListSlug)

        this.dataSource = { page ->
            productApiClient.items(page).map { response ->
                val listRows = response.items
                    .fold(ArrayList<ListRow>(response.items.size)) { listRowList, collection ->
                        if(hiddenElementsSlug.contains(collection.slug)) {
                            // This count is never reset between pages, only by refresh, so the
                            // total below shrinks by every hidden collection seen so far, not just
                            // those on this page.
                            hiddenCollections++
                            return@fold listRowList
                        }

                        if (!collection.isFeatured) {
                            listRowList.add(collection.toListRow())
                        } else {
                            // A featured row gets the featured card presenter and a header with no
                            // text, and is inserted at index 0. With two featured collections on
                            // one page, the later one ends up first.
                            val adapter =
                                    ItemArrayAdapter(collection, showWatchingProgress = true, cardPresenter = FeaturedCardPresenter(), totalItems = response.count)
                            val listRow = ListRow(collection.id, HeaderItem(null), adapter)
                            listRowList.add(0, listRow)
                        }

                        listRowList
                }

                // Example: a server total of 20 with 2 hidden collections seen so far gives 18.
                totalItems = response.total - hiddenCollections
                // This reduces to listRows.size, the number of rows kept after filtering.
                val count = response.count - (response.count - listRows.size)
                ItemListPage(count, totalItems, null, listRows)
            }
        }
    }
    // endregion

    internal fun Collection.toListRow(): ListRow {
        // The card shape follows the collection's thumbnail type, or the default when it has none.
        val cardPresenter = CardPresenter(
                setupLongClick = true,
                showVimeoPlusBadge = false,
                showWatchingProgress = true,
                ratio = getThumbnailTypeOrDefault())

        // Regular rows cap their adapter at LAST_INDEX_UNTIL_VIEW_MORE items, and the same limit
        // is passed to setupViewAllCard.
        val adapter = ItemArrayAdapter(this,
                showWatchingProgress = true,
                cardPresenter = cardPresenter,
                totalItems = LAST_INDEX_UNTIL_VIEW_MORE)

        adapter.setupViewAllCard(LAST_INDEX_UNTIL_VIEW_MORE)
        return ListRow(this.id, HeaderItem(this.id, this.name), adapter)
    }

    // Every row is a real collection, a placeholder is never expected
    override val placeHolder: ListRow get() {
        throw Exception("Should not have placeholder for ${javaClass.name}")
    }

    // Fetch data only once per row
    var lastRowContentFetchedIndex = 0
    /**
     * Starts the first page of a row's items. An index beyond the loaded rows is queued. Otherwise
     * it fetches only for index 0 or an index above the highest one fetched so far. For example,
     * after row 5 has fetched, a request for row 3 does nothing.
     */
    fun loadContentForRowAt(index: Int) {
        if (index >= this.size()) {
            fetchQueue.add(index)
        } else if (index > lastRowContentFetchedIndex || index == 0) {
            (this.get(index).adapter as ItemArrayAdapter).apply {
                // Fetches only if the row hasn't loaded a page and has no request in flight, so
                // repeated calls for one row start at most one fetch.
                if (currentPage == 0 && !isFetching()) {
                    fetchNextPage()
                    lastRowContentFetchedIndex = index
                }
            }
        }
    }

    override fun refresh() {
        // All three must be cleared, or counts and queued indexes from the old list would apply to
        // the new one.
        hiddenCollections = 0
        lastRowContentFetchedIndex = 0
        fetchQueue.clear()
        super.refresh()
    }

    /**
     * Every insertion path retries the queued indexes, so rows requested before their page arrived
     * still get fetched.
     */
    override fun setItems(itemList: MutableList<Any?>?, callback: DiffCallback<*>?) {
        super.setItems(itemList, callback)
        fetchEnqueuedIndexes()
    }

    override fun add(item: Any?) {
        super.add(item)
        fetchEnqueuedIndexes()
    }

    override fun add(index: Int, item: Any?) {
        super.add(index, item)
        fetchEnqueuedIndexes()
    }

    override fun addAll(index: Int, items: MutableCollection<Any?>?) {
        super.addAll(index, items)
        fetchEnqueuedIndexes()
    }


    private fun fetchEnqueuedIndexes() {
        if (fetchQueue.isNotEmpty()) {
            fetchQueue.forEach { loadContentForRowAt(it) }
            // Indexes now inside the list were handled above; larger ones stay queued for the next
            // insertion.
            fetchQueue.removeAll { it < size() }
        }
    }

    companion object {
        const val LAST_INDEX_UNTIL_VIEW_MORE = 9
    }
}
