/*
 * Sets up one Browse row as a featured carousel or a plain horizontal list, chosen by which
 * RecyclerView id its layout holds. Construction sets padding and prefetch, or snapping, once.
 * bind then stores the row position, lets the BrowseRowAdapter start loading, and attaches it with
 * the matching layout. Title taps forward the stored position to the listener.
 */
package tv.vhx.browse

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.util.Device

/**
 * Width-to-height ratios; bindFeaturedRow divides a screen dimension by them.
 */
private const val PHONE_CAROUSEL_ASPECT_RATIO = 1.1428572f
private const val TABLET_CAROUSEL_ASPECT_RATIO = 2.6666667f

class BrowseRowHolder(
    itemView: View,
    internal var onActionListener: BrowseAdapter.OnActionListener? = null
) : BaseHolder(itemView) {

    companion object {
        private const val INITIAL_PRE_FETCH_PHONE = 3
        private const val INITIAL_PRE_FETCH_TABLET = 4
    }

    /**
     * A plain layout holds browse_row_list and a featured one holds featured_collection_view; the
     * id found decides isFeatured.
     */
    private val rowList: RecyclerView? =
        itemView.findViewById<RecyclerView>(R.id.browse_row_list)
            ?: itemView.findViewById(R.id.featured_collection_view)
    private val pageIndicator: ScrollingPagerIndicator? =
        itemView.findViewById(R.id.page_indicator)
    private val title: TextView? = itemView.findViewById(R.id.browse_list_cell_title)
    private val titleWrapper: View? = itemView.findViewById(R.id.browse_row_title_wrapper)

    internal var rowPosition = -1

    val isFeatured: Boolean
        get() = rowList?.let { it.id == R.id.featured_collection_view } ?: false

    init {
        if (isFeatured) {
            initForFeaturedRow()
        } else {
            initForNormalRow(itemView.context)
        }

        titleWrapper?.let {
            val delayMillis = TimeUnit.SECONDS.toMillis(1)
            titleWrapper.setOnClickListener {
                // Briefly disable the title on mobile to ignore repeated taps
                if (Device.isMobile) {
                    titleWrapper.isClickable = false
                    titleWrapper.postDelayed({
                        titleWrapper.isClickable = true
                    }, delayMillis)
                }
                // Reads rowPosition at tap time, so a reused holder reports its latest row.
                onActionListener?.onTitleClick(titleWrapper, rowPosition)
            }
        }
    }

    private fun initForNormalRow(context: Context) {
        val res = context.resources
        val padding = res.getDimensionPixelSize(if (Device.type === Device.Type.TABLET) R.dimen.tablet_browse_padding else R.dimen.phone_browse_padding)
        // Example: a padding of 16 and an item padding of 4 give the list 12 per side, while the
        // title keeps 16.
        val edgeItemPadding = padding - res.getDimensionPixelSize(R.dimen.browse_item_padding)
        titleWrapper?.setPadding(padding, titleWrapper.paddingTop, padding, titleWrapper.paddingBottom)
        rowList?.let { list ->
            list.setHasFixedSize(true)
            list.setPadding(edgeItemPadding, list.paddingTop, edgeItemPadding, list.paddingBottom)

            // Assumes the layout gives browse_row_list a LinearLayoutManager; any other manager
            // makes this cast throw.
            val llm = list.layoutManager as LinearLayoutManager
            // The number of cells prefetched when this nested row nears the screen: 4 on tablets,
            // 3 otherwise.
            llm.initialPrefetchItemCount = when (Device.type) {
                Device.Type.TABLET -> INITIAL_PRE_FETCH_TABLET
                else -> INITIAL_PRE_FETCH_PHONE
            }
        }
    }

    private fun initForFeaturedRow() {
        rowList?.let { list ->
            list.setHasFixedSize(true)

            // Settles each fling on a single carousel page.
            val snapHelper = PagerSnapHelper()
            snapHelper.attachToRecyclerView(list)
        }
    }

    private fun tabletCurrentWidth(res: Resources): Int {
        return if (res.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Device.largerScreenDimension
        } else
            Device.smallerScreenDimension
    }

    private fun bindFeaturedRow(adapter: BrowseRowAdapter) {
        rowList?.let { list ->
            list.adapter = adapter
            // Keeps views for every adapter position cached while swiping through the carousel.
            list.setItemViewCacheSize(adapter.itemCount)

            pageIndicator?.attachToRecyclerView(list)

            // Example: a phone whose short side is 1080 pixels gets a carousel about 945 pixels
            // tall.
            val height = when (Device.type) {
                Device.Type.PHONE -> (Device.smallerScreenDimension.toFloat() / PHONE_CAROUSEL_ASPECT_RATIO).toInt()
                else -> (tabletCurrentWidth(list.resources).toFloat() / TABLET_CAROUSEL_ASPECT_RATIO).toInt()
            }
            list.layoutParams.height = height
            // The title wrapper takes the same height as the carousel.
            titleWrapper?.layoutParams?.let {
                it.height = height
            }
        }
    }

    private fun bindRow(adapter: BrowseRowAdapter) {
        title?.let {
            it.text = adapter.collection.name
        }

        // Passing false does not force every existing view to be recycled before the new adapter
        // binds.
        rowList?.swapAdapter(adapter, false)
    }

    /**
     * Lets rows share one pool, so cell views left by one row can be reused by another.
     */
    fun setRecycledViewPool(sharedViewPool: RecyclerView.RecycledViewPool) {
        rowList?.let {
            it.setRecycledViewPool(sharedViewPool)
        }
    }

    /**
     * The position is stored and the adapter is told its row before it is attached, so the first
     * cells bind with the right row index.
     */
    fun bind(adapter: BrowseRowAdapter, rowPosition: Int, useFeaturedLayout: Boolean = false) {
        this.rowPosition = rowPosition
        adapter.bindAdapterToRow(rowPosition)

        if (useFeaturedLayout) {
            bindFeaturedRow(adapter)
        } else {
            bindRow(adapter)
        }
    }

}
