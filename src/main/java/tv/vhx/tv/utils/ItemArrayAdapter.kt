package tv.vhx.tv.utils

import androidx.leanback.widget.Presenter
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.branded.BrandedManager
import tv.vhx.tv.presenter.CardPresenter

/**
 * Pages the children of [item] (a collection's items, or a purchase's) as cards.
 */
class ItemArrayAdapter(
    val item: Item,
    val showWatchingProgress: Boolean,
    cardPresenter: Presenter,
    pageSize: Int = VimeoOTTApiClient.settings.collectionsPageSize,
    totalItems: Int = -1,
) : PagedTypedArrayAdapter<Any>(false, pageSize, cardPresenter) {

    /** Set when the row's items changed elsewhere; the row refreshes when it is shown again. */
    var outdated = false

    private var viewAllIndex = -1

    init {
        this.totalItems = totalItems
        dataSource = { page ->
            val single = if (item is Purchase) {
                VimeoOTTApiClient.PurchaseApiClient.items(item.id, page)
            } else {
                VimeoOTTApiClient.product(BrandedManager.brandedProduct).collection(item.id).items(page).firstOrError()
            }
            single.map { result -> withViewAll(result) }
        }
    }

    /**
     * Shows at most [index] items followed by a "View All" card when the item has more.
     */
    fun setupViewAllCard(index: Int) {
        viewAllIndex = index
    }

    private fun withViewAll(result: ItemListPage<out Item>): ItemListPage<Any> {
        if (viewAllIndex < 0 || result.total <= viewAllIndex) return ItemListPage(result.count, result.total, null, result.items)
        val items = result.items.take(viewAllIndex) + CardPresenter.ViewAll
        return ItemListPage(items.size, items.size, null, items)
    }

    fun setItems(items: List<Any>) {
        setItems(items, null)
    }

    override val placeHolder: Any = Unit

    override fun refresh() {
        outdated = false
        super.refresh()
    }
}
