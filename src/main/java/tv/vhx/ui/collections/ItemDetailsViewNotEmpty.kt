package tv.vhx.ui.collections

import io.reactivex.functions.Predicate
import tv.vhx.api.models.item.Item

/**
 * Predicate that returns true if the list is not empty.
 */
internal object ItemDetailsViewNotEmpty : Predicate<List<Item>> {

    /**
     * Used as a filter, it lets only lists with at least one item through.
     */
    override fun test(list: List<Item>): Boolean {
        return list.isNotEmpty()
    }
}
