package tv.vhx.lists

/**
 * A row of a paged list: an item, or the row shown in place of the items when there are none.
 */
sealed class Listable {
    data class Item(val item: tv.vhx.api.models.item.Item) : Listable()

    object EmptyState : Listable()
}
