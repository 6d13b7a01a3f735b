/*
 * Handles one loaded page of collections. It drops those whose slug the adapter hides, keeps the
 * total count net of them, and builds a BrowseRowAdapter per collection with featured ones first.
 * It then passes the rows to the page request.
 */
package tv.vhx.browse

import io.reactivex.functions.Consumer

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.util.adapters.pagination.PaginatedAdapter

internal class BrowseAdapterPageConsumer(
    private val adapter: BrowseAdapter,
    private val pageRequest: PaginatedAdapter.PageRequest<BrowseRowAdapter>
): Consumer<ItemListPage<Collection>> {
    override fun accept(page: ItemListPage<Collection>) {
        val items = page.items
            .filter { collection -> !adapter.hiddenElementsSlug.contains(collection.slug) }

        // The removed count adds up across pages: a total of 20, with two hidden on page one and
        // one on page two, leaves totalItems at 17.
        adapter.removed += page.items.size - items.size

        adapter.totalItems = page.total - adapter.removed

        // featured collections come first
        val rows = items
            .sortedBy { collection -> if (collection.isFeatured) -1 else 0 }
            .map { collection -> BrowseRowAdapter(adapter.product, collection, adapter.actionListener) }
            .toList()

        if (pageRequest.page == 1) {
            adapter.onItemsAvailable?.invoke()
            adapter.isRefreshing = false
        }

        pageRequest.success(rows)
    }
}
