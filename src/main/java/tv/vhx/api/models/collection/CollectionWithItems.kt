/*
 * Pairs a collection with one page of its items. The out projection accepts a page of any Item
 * subtype, such as videos.
 */
package tv.vhx.api.models.collection

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item

data class CollectionWithItems(
    val collection: Collection,
    val page: ItemListPage<out Item>
)
