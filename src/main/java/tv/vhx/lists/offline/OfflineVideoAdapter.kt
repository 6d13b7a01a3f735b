/*
 * Shows offline videos as OfflineVideoView rows from its own list: setItems replaces the list and
 * redraws all rows, removeItem drops one row with a removal animation. Each holder gets the action
 * listener on creation and is unbound when recycled.
 */
package tv.vhx.lists.offline

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.models.video.OfflineVideo

/**
 * The list of downloads: a row ([OfflineVideoView]) per offline video.
 */
class OfflineVideoAdapter(private val actionListener: ActionListener) : RecyclerView.Adapter<OfflineVideoHolder>() {

    interface ActionListener {
        fun onItemSelected(view: View, position: Int, videoId: Long)
        fun deleteItem(position: Int, videoId: Long)
    }

    val items: MutableList<OfflineVideo> = ArrayList()

    fun setItems(offlineVideos: List<OfflineVideo>) {
        items.clear()
        items.addAll(offlineVideos)
        notifyDataSetChanged()
    }

    fun removeItem(position: Int) {
        // Out-of-range positions, such as a stale one for a row already gone, are ignored.
        if (position in items.indices) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfflineVideoHolder {
        val view = OfflineVideoView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return OfflineVideoHolder(view, actionListener)
    }

    override fun onBindViewHolder(holder: OfflineVideoHolder, position: Int) = holder.bind(items[position])

    /**
     * Unbinding on recycle lets the holder let go of what bind set up before it shows another
     * video.
     */
    override fun onViewRecycled(holder: OfflineVideoHolder) = holder.unbind()
}
