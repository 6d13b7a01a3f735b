/*
 * Narrows a page of mixed items to its Video entries, for use as an RxJava map step.
 */
package tv.vhx.tv.details.adapter

import io.reactivex.functions.Function

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

internal object ItemListPageVideoMapper : Function<ItemListPage<out Item>, ItemListPage<Video>> {
    /**
     * count and total are copied as they are, not recounted, so they can exceed the filtered items
     * size.
     */
    override fun apply(page: ItemListPage<out Item>): ItemListPage<Video> =
        ItemListPage(
            count = page.count,
            total = page.total,
            links = page.links,
            items = page.items.filterIsInstance<Video>()
        )
}
