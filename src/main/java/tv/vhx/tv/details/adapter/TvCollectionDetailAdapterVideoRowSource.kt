/*
 * Supplies pages for a videos row by page index. A Purchase item requests its purchase's items,
 * and any other item uses the default source. In both cases ItemListPageVideoMapper keeps only
 * Video entries and carries count, total and links over unchanged.
 */
package tv.vhx.tv.details.adapter

import io.reactivex.Single

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video

internal class TvCollectionDetailAdapterVideoRowSource(
    private val defaultDataSource: (Int) -> Single<out ItemListPage<out Any>>,
    private val owner: TvCollectionPageSourceInner,
    private val videos: List<Video>,
    private val page: ItemListPage<out Item>
) : Function1<Int, Single<ItemListPage<Video>>> {
    override fun invoke(idx: Int): Single<ItemListPage<Video>> {
        val pageData = if (owner.owner.owner.item is Purchase) {
            VimeoOTTApiClient.PurchaseApiClient.items(
                (owner.owner.owner.item as Purchase).id, idx
            )
        } else {
            // The default source is read as a page of Items so the same mapper can filter it to
            // videos.
            defaultDataSource(idx) as Single<ItemListPage<Item>>
        }
        return pageData.map(ItemListPageVideoMapper)
    }
}
