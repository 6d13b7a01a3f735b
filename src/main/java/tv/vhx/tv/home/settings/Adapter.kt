/*
 * A leanback adapter over a private list that can only grow.
 */
package tv.vhx.tv.home.settings

import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter

/**
 * The settings a settings screen lists, shown by [presenter].
 */
class Adapter<T>(presenter: Presenter) : ObjectAdapter(presenter) {

    private val items = mutableListOf<T>()

    override fun size(): Int = items.size

    override fun get(position: Int): T = items[position]

    fun addAll(elements: Collection<T>) {
        val start = items.size
        items.addAll(elements)
        // Reports only the appended range: 3 items plus 2 new gives positions 3 and 4.
        notifyItemRangeInserted(start, elements.size)
    }
}
