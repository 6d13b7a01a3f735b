/*
 * Strips ExtraFile entries from a page and keeps the other items in their order. A page holding
 * only extras yields an empty list.
 */
package tv.vhx.ui.collections

import io.reactivex.functions.Function
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item

/**
 * Transformer that removes [ExtraFile]s from a page's items.
 */
internal object ItemDetailsViewWithoutExtraFiles : Function<ItemListPage<Item>, List<Item>> {

    override fun apply(page: ItemListPage<Item>): List<Item> {
        return page.items.filter { it !is ExtraFile }
    }
}
