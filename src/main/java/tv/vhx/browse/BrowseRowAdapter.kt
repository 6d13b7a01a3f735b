/*
 * Loads one collection's items once per adapter, keeps the first few, and maps each position to
 * one of four view types. Loading starts from bindAdapterToRow. Live updates need both a finished
 * load and an attached RecyclerView, so startUpdatesIfLive runs from each side. Attaching a
 * featured row also creates the BrowseFeaturedRowTimerTask and a drag listener, and detaching
 * stops those along with the updates.
 */
package tv.vhx.browse

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.isLiveOrPending
import tv.vhx.collection.ExtraFileViewHolder
import tv.vhx.extension.inflate
import tv.vhx.util.Device
import tv.vhx.util.ui.AspectRatioImageView

private const val CELL = 0
private const val FEATURED = 1
private const val SEE_MORE = 2
private const val EXTRA_FILE = 3

/**
 * The most items a row keeps; a longer non-featured collection gets the see-more cell instead.
 */
const val SEE_MORE_LIMIT = 20

/**
 * The cells of one Browse row: the first [SEE_MORE_LIMIT] items of its collection, then a "see all"
 * cell when the collection has more. A featured row is a carousel of large cells that moves on by
 * itself ([BrowseFeaturedRowTimerTask]) and reloads while it shows a live or upcoming event ([BrowseRowUpdateTask]).
 */
class BrowseRowAdapter(
    val product: Product,
    val collection: Collection,
    private val onActionListener: BrowseAdapter.OnActionListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<Item>()
    /**
     * Server total, never below the count last passed to setItems; showSeeMore compares it with
     * items.size.
     */
    private var totalItems = 0
    /**
     * Row index handed to cell binds and see-more clicks; it stays -1 until bindAdapterToRow runs.
     */
    private var rowPosition = -1
    /**
     * Non-null while a load runs or after it succeeds, so later binds skip loading; it is cleared
     * on error so the next bind retries.
     */
    private var loadDisposable: Disposable? = null
    private val updateTask = BrowseRowUpdateTask(this)

    val useFeatureLayout: Boolean
        get() = collection.isFeatured

    var attachedRecyclerView: RecyclerView? = null
        private set

    private val isContinueWatching: Boolean
        get() = collection.slug == VHXApplication.getString(R.string.browse_continue_watching_slug)

    /**
     * Example: a total of 35 with 20 items kept adds one cell, for 21 positions in all; featured
     * rows never add it.
     */
    private val showSeeMore: Boolean
        get() = !useFeatureLayout && totalItems > items.size

    private val featuredScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // a row the user moves waits a full interval before it moves on by itself
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) BrowseFeaturedRowTimerTask.invalidate()
        }
    }

    /**
     * Runs on every row bind; the position is refreshed each time, but the load happens only once.
     */
    fun bindAdapterToRow(rowPosition: Int) {
        this.rowPosition = rowPosition
        if (loadDisposable == null) loadItems()
    }

    /**
     * firstOrError keeps only the first page emitted, and results are handled on the main thread,
     * where the list changes and notify calls belong.
     */
    private fun loadItems() {
        loadDisposable = VimeoOTTApiClient.product(product).collection(collection).items()
            .firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { page ->
                    totalItems = page.total
                    setItems(page.items)
                    startUpdatesIfLive()
                },
                onError = {
                    loadDisposable = null
                    onActionListener?.onError()
                }
            )
    }

    /**
     * Keeps the first SEE_MORE_LIMIT items and redraws every cell. With 30 items given, 20 are
     * kept and totalItems rises to at least 30, so a plain row shows see-more.
     */
    fun setItems(items: List<Item>) {
        this.items.clear()
        this.items.addAll(items.take(SEE_MORE_LIMIT))
        totalItems = maxOf(totalItems, items.size)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Item? = items.getOrNull(position)

    /**
     * Requires a featured layout, an attached RecyclerView and at least one live or pending video
     * among the items.
     */
    private fun startUpdatesIfLive() {
        if (useFeatureLayout && attachedRecyclerView != null && items.any { it is Video && it.isLiveOrPending }) {
            updateTask.start()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        if (useFeatureLayout) {
            // The timer, scroll listener and live updates are tied to this RecyclerView and undone
            // in onDetachedFromRecyclerView.
            BrowseFeaturedRowTimerTask.create(recyclerView)
            recyclerView.addOnScrollListener(featuredScrollListener)
            startUpdatesIfLive()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (useFeatureLayout) {
            BrowseFeaturedRowTimerTask.destroy()
            recyclerView.removeOnScrollListener(featuredScrollListener)
            updateTask.stop()
        }
        attachedRecyclerView = null
    }

    override fun getItemCount(): Int = items.size + if (showSeeMore) 1 else 0

    override fun getItemViewType(position: Int): Int = when {
        // Checked first so the see-more position never indexes past items; extra files keep their
        // own layout even in a featured row.
        position >= items.size -> SEE_MORE
        items[position] is ExtraFile -> EXTRA_FILE
        useFeatureLayout -> FEATURED
        else -> CELL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // Featured and plain cells both use BrowseItemHolder, with true passed for the featured
        // layout.
        FEATURED -> BrowseItemHolder(parent.inflate(R.layout.browse_featured_cell), true, onActionListener)
        SEE_MORE -> SeeMoreHolder(parent.inflate(R.layout.browse_see_more_cell))
        EXTRA_FILE -> ExtraFileViewHolder(parent.inflate(R.layout.browse_extra_file_item), Screen.BROWSE) { onActionListener?.onForbiddenAction() }
        else -> BrowseItemHolder(parent.inflate(R.layout.browse_cell), false, onActionListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val width = browseItemWidth(holder.itemView)
        when (holder) {
            is BrowseItemHolder -> {
                // clear runs before each bind and again in onViewRecycled.
                holder.clear()
                holder.bind(items[position], rowPosition, collection, width, isContinueWatching)
            }
            is ExtraFileViewHolder -> holder.bind(items[position] as ExtraFile, width, collection.getThumbnailTypeOrDefault())
            is SeeMoreHolder -> holder.bind(width, collection.getThumbnailTypeOrDefault())
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? BrowseItemHolder)?.clear()
    }

    /** The width of a default cell: about 2.3 cells across a phone, 4.3 across a tablet. */
    private fun browseItemWidth(view: View): Int {
        val res = view.resources
        val isTablet = Device.type == Device.Type.TABLET
        val padding = res.getDimensionPixelSize(if (isTablet) R.dimen.tablet_browse_padding else R.dimen.phone_browse_padding)
        val cellsAcross = if (isTablet) TABLET_CELLS_ACROSS else PHONE_CELLS_ACROSS
        // Example: a 1080-pixel-wide phone screen with 40 pixels of padding gives 1040 / 2.3 ≈
        // 452.2, truncated to 452.
        return ((res.displayMetrics.widthPixels - padding) / cellsAcross).toInt()
    }

    /**
     * Inner class, so a tap reads the adapter's current rowPosition and sends the same
     * onTitleClick as the row title.
     */
    private inner class SeeMoreHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { onActionListener?.onTitleClick(itemView, rowPosition) }
        }

        fun bind(browseItemWidth: Int, thumbnailType: ThumbnailType) {
            // Width is scaled by the collection's thumbnail type, so a modifier of 1.5 would turn
            // 452 into 678.
            itemView.layoutParams.width = (browseItemWidth * thumbnailType.cellWidthModifier).toInt()
            itemView.findViewById<AspectRatioImageView>(R.id.browse_cell_thumbnail)?.aspectRatio = thumbnailType.aspectRatio
        }
    }
}

private const val PHONE_CELLS_ACROSS = 2.3f
private const val TABLET_CELLS_ACROSS = 4.3f
