/*
 * Fills one search result row, either as an item row with thumbnail, title, description and play
 * icon for Collections and Videos, or as a plain message row. A tap is passed to the settable
 * listener as a Selected result carrying the row view and the item. If no listener is set, taps
 * are dropped.
 */
package tv.vhx.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import java.util.concurrent.TimeUnit
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.parentName
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage

class SearchHolder(itemView: View) : BaseHolder(itemView) {

    var onSearchItemSelectedListener: ((SearchAdapter.SearchItemSelectedResult) -> Unit)? = null

    private val itemHeader: ImageView by lazy { itemView.findViewById<ImageView>(R.id.search_item_header) }
    private val itemTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.search_item_title) }
    private val description: TextView by lazy { itemView.findViewById<TextView>(R.id.search_item_description) }
    private val message: TextView by lazy { itemView.findViewById<TextView>(R.id.search_message) }

    /**
     * Declared nullable, so each use is a safe call and a layout without this view skips the
     * play-icon updates.
     */
    private val playIcon: View? by lazy { itemView.findViewById<View>(R.id.icon) }

    fun bindItem(item: Item) {
        decideLock(item.isLocked)
        itemHeader.loadImage(item.listThumbnailOrBlank)
        itemTitle.text = item.name

        if (Device.type == Device.Type.TABLET) {
            // The name joins id and adapter position, so two rows with the same item, e.g. id 42
            // at positions 3 and 5, get distinct names "42_pos_3" and "42_pos_5".
            ViewCompat.setTransitionName(itemHeader, "${item.id}_pos_$adapterPosition")
        }

        // Items that are neither Collection nor Video leave the description and play icon with
        // whatever text and visibility the views already had.
        if (item is Collection) {
            playIcon?.visibility = View.GONE
            description.setText(item.formattedCount)
            description.visibility = View.VISIBLE
        } else if (item is Video) {
            description.setText(item.parentName)
            // Hides the description when the video has no parent name, so no empty gap is left.
            description.visibility = if (description.text.isNullOrBlank()) View.GONE else View.VISIBLE
            playIcon?.visibility = if (item.isLocked) View.GONE else View.VISIBLE
        }

        val millisDelayTime = TimeUnit.SECONDS.toMillis(1)
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // On mobile, block repeated taps for a short while
                if (Device.isMobile()) {
                    // Clicks are switched off for 1000 ms and switched back on by a posted
                    // runnable, while this first tap still reaches the listener.
                    itemView.isClickable = false
                    itemView.postDelayed({ itemView.isClickable = true }, millisDelayTime)
                }
                onSearchItemSelectedListener?.invoke(SearchAdapter.SearchItemSelectedResult.Selected(itemView, item))
            }
        })
    }

    fun bindMessage(@StringRes textRes: Int) {
        itemView.visibility = View.VISIBLE
        message.setText(VHXApplication.getString(textRes))
    }
}
