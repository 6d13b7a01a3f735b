/*
 * Shows one results tab: a paged list of results, or a single message row. The differ holds the
 * paged results and reports every change as a full redraw. showsMessage combines the stage set by
 * setStage with the result count, and it picks the row count, the view type and what gets bound.
 * Taps come back through the holder's listener and go on to onSearchItemSelectedListener, unless
 * there is no network access, in which case NetworkError goes on instead.
 */
package tv.vhx.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.AsyncPagedListDiffer
import androidx.paging.PagedList
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.item.Item
import tv.vhx.lists.Listable
import tv.vhx.util.download.ConnectivityHelper

/**
 * The results of one search tab. While searching, and when the search found nothing, a single message row
 * stands in for the results.
 */
class SearchAdapter : RecyclerView.Adapter<SearchHolder>() {

    /**
     * SEARCHING forces the message row whatever results exist. LOADED shows results when there are
     * any.
     */
    enum class Stage {
        SEARCHING, LOADED
    }

    sealed class SearchItemSelectedResult {
        class Selected(val view: View, val item: Item) : SearchItemSelectedResult()

        /** A result was tapped without network access. */
        object NetworkError : SearchItemSelectedResult()
    }

    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_MESSAGE = 1

        /**
         * Items match by class and id, so a video and a collection with the same id are different
         * rows. Other Listable kinds match by equality.
         */
        private val DIFF = object : DiffUtil.ItemCallback<Listable>() {
            override fun areItemsTheSame(oldItem: Listable, newItem: Listable): Boolean =
                if (oldItem is Listable.Item && newItem is Listable.Item) {
                    oldItem.item.javaClass == newItem.item.javaClass && oldItem.item.id == newItem.item.id
                } else {
                    oldItem == newItem
                }

            override fun areContentsTheSame(oldItem: Listable, newItem: Listable): Boolean = oldItem == newItem
        }
    }

    var onSearchItemSelectedListener: ((SearchItemSelectedResult) -> Unit)? = null

    /**
     * Starts as LOADED, so an adapter that has no list yet shows the no-results message.
     */
    private var stage = Stage.LOADED

    // Any change of the results redraws the list, since the message row is not one of them.
    private val differ = AsyncPagedListDiffer(object : ListUpdateCallback {
        override fun onInserted(position: Int, count: Int) = notifyDataSetChanged()
        override fun onRemoved(position: Int, count: Int) = notifyDataSetChanged()
        override fun onMoved(fromPosition: Int, toPosition: Int) = notifyDataSetChanged()
        override fun onChanged(position: Int, count: Int, payload: Any?) = notifyDataSetChanged()
    }, AsyncDifferConfig.Builder(DIFF).build())

    private val showsMessage: Boolean
        get() = stage == Stage.SEARCHING || differ.itemCount == 0

    /**
     * Diffing runs off the main thread, and its outcome arrives through the update callback above.
     */
    fun submitList(results: PagedList<Listable>?) = differ.submitList(results)

    fun setStage(stage: Stage) {
        // Redraws only when the stage actually changes.
        if (this.stage != stage) {
            this.stage = stage
            notifyDataSetChanged()
        }
    }

    /**
     * For example, 5 results while SEARCHING give 1 row, 5 results once LOADED give 5 rows, and 0
     * results give 1 row in either stage.
     */
    override fun getItemCount(): Int = if (showsMessage) 1 else differ.itemCount

    override fun getItemViewType(position: Int): Int = if (showsMessage) VIEW_TYPE_MESSAGE else VIEW_TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHolder {
        val layout = if (viewType == VIEW_TYPE_MESSAGE) R.layout.search_message_item else R.layout.search_item
        return SearchHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: SearchHolder, position: Int) {
        if (showsMessage) {
            // The message follows the stage: searching text while SEARCHING, otherwise the
            // no-results text.
            holder.bindMessage(if (stage == Stage.SEARCHING) R.string.search_searching_message_text else R.string.search_no_results_message_text)
            return
        }

        (differ.getItem(position) as? Listable.Item)?.let { holder.bindItem(it.item) }
        // Network access is checked when the row is tapped, not when it is bound. A row bound
        // while online still reports NetworkError if the connection has dropped since.
        holder.onSearchItemSelectedListener = { result ->
            onSearchItemSelectedListener?.invoke(
                if (ConnectivityHelper.hasNetworkAccess) result else SearchItemSelectedResult.NetworkError
            )
        }
    }
}
