package tv.vhx.upnext

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.util.SafeLinearLayoutManager

/**
 * This view represents the RecyclerView for up next items.
 *
 * Optionally, you can define a callback for every item action.
 *
 * Example:
 *
 *```
 *  upNextView.onUpNextItemActionCallback = { action ->
 *     Log.w("UI", "$action")
 * }
 *```
 */
class UpNextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
): RelativeLayout(context, attrs, defStyleAttr) {

    private val recyclerView by lazy {findViewById<RecyclerView>(R.id.up_next_list)}
    private val videos: MutableList<Video> = mutableListOf()
    private var adapter: UpNextAdapter? = null

    /** Callback that is called for every action on a VHXListItemHolder */
    var onUpNextItemActionCallback: ((VHXListItemHolder.ItemAction) -> Unit)? = null
        set(value) {
            // Keep the callback for later use
            field = value
            // If no adapter exists yet, setupAdapter passes on the stored value when it creates
            // one.
            adapter?.setOnUpNextItemActionCallback(value)
        }

    init {
        View.inflate(context, R.layout.up_next_view, this)

        recyclerView.layoutManager = SafeLinearLayoutManager(context)
    }

    /**
     * Set the videos that will be shown in this view
     *
     * @param videos The videos to show.
     */
    fun setUpNextItems(videos: List<Video>) {
        // The items are copied into this view's own list, which the adapter was built with. The
        // caller's list is not kept.
        this.videos.clear()
        this.videos.addAll(videos)

        setupAdapter()
    }

    /**
     * Reload up-next list to update items.
     *
     */
    fun reload() {
        // Only redraws. The items change only through setUpNextItems. This does nothing before the
        // first call.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Create the Adapter that will be the representation for the videos
     */
    private fun setupAdapter() {
        // The first call creates and attaches the adapter with the stored callback. Later calls
        // hand the refreshed list to the same adapter instead of replacing it.
        if (adapter == null) {
            adapter = UpNextAdapter(context, videos)
            adapter?.setOnUpNextItemActionCallback(this.onUpNextItemActionCallback)

            recyclerView.adapter = adapter
        } else {
            adapter?.updateItems(videos)
        }
    }
}
