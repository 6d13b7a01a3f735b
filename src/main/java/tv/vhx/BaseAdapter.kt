package tv.vhx

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.legacy.ListReceiverError

/**
 * A list of [elements] loaded page by page, out of [totalElements]; the last cell gets the padding
 * that keeps it clear of what overlaps the list's end.
 */
abstract class BaseAdapter<T, VH : BaseHolder>(protected val context: Context) : RecyclerView.Adapter<VH>() {

    @JvmField
    val elements: MutableList<T> = mutableListOf()

    var totalElements = 0

    /**
     * More pages remain to be loaded.
     */
    val isStillLoading: Boolean
        get() = elements.size < totalElements

    /**
     * Replaces the elements; a list that is not [paginated] is all there is.
     */
    fun setElements(newElements: List<T>, paginated: Boolean) {
        elements.clear()
        elements.addAll(newElements)
        if (!paginated) {
            totalElements = elements.size
        }
    }

    fun addElements(newElements: List<T>) {
        elements.addAll(newElements)
    }

    open fun onError(error: ListReceiverError, page: Int) {}

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (position == itemCount - 1) holder.addNeededPadding() else holder.clearPadding()
    }
}
