/*
 * Keeps a paginated adapter's items sortable and able to go back to the order they arrived in. The
 * first sortBy records each item's index by id in defaultPositionMap, then sorts the shared items
 * list in place with the comparator picked by index. Every comparator sorts by item type first and
 * then compares within a type. When the base class reports new items, the map is dropped and
 * rebuilt from the new order, the current sortIndex is applied again, and the list is redrawn
 * once.
 */
package tv.vhx.util.adapters.pagination

import android.util.LongSparseArray
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.nameOrEmpty
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.ui.collections.CollectionAdapter

abstract class VHXSortedPaginatedAdapter<X : Item, T : RecyclerView.ViewHolder> : PaginatedAdapter<X, T>() {

    /**
     * Item id to its index in arrival order. It is null until the first sort and again after each
     * data update.
     */
    var defaultPositionMap: LongSparseArray<Int>? = null
    /**
     * Readable from outside but set only through sortBy, so it always names the order last
     * applied.
     */
    var sortIndex: Int = 0
        private set

    init {
        // reset defaultPositionMap when new data is added
        addOnItemsUpdatedListener {
            defaultPositionMap = null
            // Notification is suppressed here so the update triggers a single
            // notifyDataSetChanged, not two.
            sortBy(shouldNotifyDataSetChanges = false)
            notifyDataSetChanged()
        }
    }

    // region sort functions
    /*
    ORDER: 0=order added, 1=alphabetical asc, 2=alphabetical desc, 3=continue watching
     */
    //sorts collection items by default order, alphabetically ascending or descending, or by last update
    fun sortBy(index: Int = sortIndex, shouldNotifyDataSetChanges: Boolean = true) {
        // The map is built only when absent, so later sorts never overwrite the arrival order with
        // an already sorted one. Example: ids C, A, B map to 0, 1, 2; sorting by 1 gives A, B, C
        // and sorting by 0 restores C, A, B.
        if (defaultPositionMap == null) {
            // create defaultPositionMap so we can revert back to "order added"
            defaultPositionMap = LongSparseArray<Int>(items.size).also { map ->
                items.forEachIndexed { index, item ->
                    map.put(item.id, index)
                }
            }
        }
        sortIndex = index
        // set the comparator
        with(when(index) {
            1 -> alphabeticalAscComparator
            2 -> alphabeticalDescComparator
            3 -> continueWatchingComparator
            else -> defaultComparator
        }) {
            // Sorts the adapter's items in place; views stay stale until notifyDataSetChanged
            // runs.
            items.sortWith(this)
        }
        if (shouldNotifyDataSetChanges) {
            notifyDataSetChanged()
        }
    }

    /**
     * An id missing from the map counts as position 0, so it sorts among the first items of its
     * type.
     */
    private val defaultComparator: Comparator<Item> = ItemComparator(
        compareSameType = { oneItem, otherItem ->

            val oneItemPosition = defaultPositionMap?.get(oneItem.id, 0) ?: 0
            val otherItemPosition = defaultPositionMap?.get(otherItem.id, 0) ?: 0
            oneItemPosition - otherItemPosition
        }
    )

    /**
     * Orders by createdAt, oldest first; compareValues places a null date before any date.
     */
    val releaseDateComparator: Comparator<Item> = ItemComparator(
            compareSameType = { oneItem: Item, otherItem: Item ->
                var difference = compareValues(oneItem.createdAt, otherItem.createdAt)
                if (difference == 0) {
                    difference = compareValues(oneItem.createdAt, otherItem.createdAt)
                }
                difference
            }
    )

    /**
     * Orders by updatedAt, oldest first, with a null before any date; sortBy uses it for index 3.
     */
    private val continueWatchingComparator: ItemComparator = ItemComparator(
        compareSameType = { oneItem: Item, otherItem: Item ->
            var difference = compareValues(oneItem.updatedAt, otherItem.updatedAt)
            if (difference == 0) {
                difference = compareValues(oneItem.updatedAt, otherItem.updatedAt)
            }
            difference
        }
    )

    /**
     * Compares names ignoring case, so "alpha" and "Alpha" tie.
     */
    private val alphabeticalAscComparator: ItemComparator = ItemComparator(
            compareSameType = { oneItem: Item, otherItem: Item ->
                oneItem.nameOrEmpty.compareTo(otherItem.nameOrEmpty, true)
            }
    )

    private val alphabeticalDescComparator: ItemComparator = ItemComparator(
            compareSameType = { oneItem: Item, otherItem: Item ->
                otherItem.nameOrEmpty.compareTo(oneItem.nameOrEmpty, true)
            }
    )

    /**
     * Groups items by type before comparing them: videos, collections and purchases share group 0,
     * followed by headers, then extra files, then anything else.
     */
    private class ItemComparator(
        val compareSameType: (Item, Item) -> Int,
    ) : Comparator<Item> {
        private fun getIndexByClass(item: Item): Int {
            return when (item) {
                is Video -> 0
                is Collection -> 0
                is Purchase -> 0
                is CollectionAdapter.AdapterHeader -> 1
                is ExtraFile -> 2
                else -> 3
            }
        }

        override fun compare(oneItem: Item?, otherItem: Item?): Int {
            return when {
                // Null items sort after every non-null item, and two nulls are equal.
                oneItem == null -> if (otherItem == null) 0 else 1
                otherItem == null -> -1
                getIndexByClass(oneItem) == getIndexByClass(otherItem) -> compareSameType(oneItem, otherItem)
                else -> getIndexByClass(oneItem) - getIndexByClass(otherItem)
            }
        }
    }
    // end region
}
