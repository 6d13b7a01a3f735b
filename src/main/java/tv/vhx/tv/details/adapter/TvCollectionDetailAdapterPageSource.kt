package tv.vhx.tv.details.adapter

import androidx.leanback.widget.ListRow

import io.reactivex.Flowable
import io.reactivex.Single

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.purchase.Purchase

/**
 * Function that maps an Int (page) to a Single<ItemListPage<ListRow>> containing
 * the items of the parent (a Collection or a Purchase) as ListRows: the videos and
 * "Extra" files, or the child collections. This is wrapped into an
 * ItemListPage to provide paging information (if there are more pages)
**/
internal class TvCollectionDetailAdapterPageSource(val adapter: TvCollectionDetailAdapter) : (Int) -> Single<ItemListPage<ListRow>> {
    /**
     * Pages start at 1. Only page 1 of a collection updates continue-watching first, while a
     * purchase verifies access before every page. Any other item gives an empty source, so
     * firstOrError fails with NoSuchElementException.
     */
    override fun invoke(page: Int): Single<ItemListPage<ListRow>> {
        val isFirstPage = (page == 1)

        val source = when (val parent = adapter.item) {
            is Collection -> {
                if (isFirstPage) {
                    adapter
                        .updateContinueWatching()
                        .andThen(adapter.collectionApiClient.items(page, true))
                } else {
                    adapter.collectionApiClient.items(page, true)
                }
            }
            is Purchase -> {
                adapter
                    .verifyAccess(parent)
                    .andThen(
                        VimeoOTTApiClient.PurchaseApiClient.items(parent.id, page).toFlowable()
                    )
            }
            else -> {
                Flowable.empty()
            }
        }

        return source
            .firstOrError()
            .map(CollectionPageMapper(this, isFirstPage))
    }
}
