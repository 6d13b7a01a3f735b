/*
 * Adapts a mutable video list to list-item holders built from the up-next layout. Each bind hands
 * the holder the current action callback and tells it whether it is the last row.
 */
package tv.vhx.upnext

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.video.Video
import tv.vhx.collection.VHXListItemHolder

/**
 * The rows of the up-next list: one list item per video, whose actions go to the callback.
 */
class UpNextAdapter(private val context: Context, private val videos: MutableList<Video>) : RecyclerView.Adapter<VHXListItemHolder>() {

    private var onUpNextItemActionCallback: ((VHXListItemHolder.ItemAction) -> Unit)? = null

    fun setOnUpNextItemActionCallback(callback: ((VHXListItemHolder.ItemAction) -> Unit)?) {
        onUpNextItemActionCallback = callback
        // Rebinding every row pushes the new callback into holders already on screen, since
        // onBindViewHolder is where it is set.
        notifyDataSetChanged()
    }

    fun updateItems(items: List<Video>) {
        // Given the adapter's own list, clearing it first would empty the source; the identity
        // check skips the copy and only refreshes.
        if (items !== videos) {
            videos.clear()
            videos.addAll(items)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHXListItemHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.up_next_item_layout, parent, false)
        return VHXListItemHolder(view, null, Screen.VIDEO_DETAIL)
    }

    override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) {
        holder.onItemActionCallback = onUpNextItemActionCallback
        holder.bind(videos[position], position == videos.lastIndex)
    }

    override fun getItemCount(): Int = videos.size
}
