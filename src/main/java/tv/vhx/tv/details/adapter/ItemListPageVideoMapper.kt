package tv.vhx.tv.details.adapter

import io.reactivex.functions.Function

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

internal object ItemListPageVideoMapper : Function<ItemListPage<out Item>, ItemListPage<Video>> {
    override fun apply(it: ItemListPage<out Item>): ItemListPage<Video> =
        ItemListPage(
            count = it.count,
            total = it.total,
            links = it.links,
            items = it.items.filterIsInstance<Video>()
        )
}
