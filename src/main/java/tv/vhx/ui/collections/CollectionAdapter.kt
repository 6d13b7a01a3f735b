/*
 * Feeds a RecyclerView with a collection's contents. In the detail layout it shows an info row,
 * then a header row with the item count or season title and a sort button, then the items, then an
 * extras header and the extra files; the category layout shows only the items. Pages are loaded
 * through VimeoOTTApiClient for currentViewedCollection, which is the chosen season for series and
 * the collection itself otherwise. A page request that arrives before that is known waits in
 * pendingRequest until it is set. Rows map to items by subtracting the leading info and header
 * rows, and a loading row is appended while loading.
 */
package tv.vhx.ui.collections

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.Date

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Product
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getFormattedVideosText
import tv.vhx.api.models.item.Item
import tv.vhx.collection.CollectionSeasonAdapter
import tv.vhx.collection.CollectionSeasonDialogAdapter
import tv.vhx.collection.ExtraFileViewHolder
import tv.vhx.collection.SeasonFullscreenDialog
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.asInt
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.util.adapters.pagination.VHXSortedPaginatedAdapter

class CollectionAdapter(
    val product: Product,
    val collection: Collection,
    private val useCategoryItemLayout: Boolean,
    private val selectedSeasonId: Long? = null
) : VHXSortedPaginatedAdapter<Item, RecyclerView.ViewHolder>() {

    /**
     * Marker item with no real data, placed in the list just before the first ExtraFile so that
     * getItemViewType shows an extras header row there.
     */
    class AdapterHeader(
        override val id: Long = -1,
        override val name: String? = null,
        override val description: String? = null,
        override val createdAt: Date = Date(),
        override val updatedAt: Date = Date(),
        override val thumbnail: Thumbnail? = null,
        override val additionalImages: AdditionalImages? = null
    ) : Item

    /**
     * View type codes returned by getItemViewType and used to pick layouts in onCreateViewHolder.
     */
    companion object {
        private const val INFO = 0
        private const val HEADER = 1
        private const val LOADING = 2
        private const val ITEM_CELL = 3
        private const val FILE_CELL = 4
    }

    // Views
    private val detailInfoIndex = if (useCategoryItemLayout) -1 else 0
    /**
     * Position of the count/season header row, or -1 when there is none. It is only set to a real
     * row in the detail layout, once a page has items or the collection is a series.
     */
    internal var collectionHeaderIndex = -1
    private var itemDetailsView: ItemDetailsView? = null

    /**
     * A page request that came in while currentViewedCollection was still null. The
     * currentViewedCollection setter replays it.
     */
    private var pendingRequest: PaginatedAdapter.PageRequest<Item>? = null
    /**
     * Stays -1 until the first page response arrives, then holds result.total. It is forced to 0
     * when a series has no seasons.
     */
    private var totalItems: Int = -1

    // Seasons
    internal var seasonDialog: Any? = null // Dialog or SeasonFullscreenDialog
    internal var seasonAdapter: CollectionSeasonAdapter? = null
    /**
     * Setting this is the point where a parked page request finally runs, so series items load
     * only after a season has been resolved.
     */
    var currentViewedCollection: Collection? = null
        set(value) {
            field = value
            pendingRequest?.let {
                pendingRequest = null
                executePageRequest(it)
            }
        }

    // Events
    var onFetchItemsSuccess: (() -> Unit)? = null
    var onCollectionActionListener: ((CollectionActionType) -> Unit)? = null

    // Disposables
    private val disposables = CompositeDisposable()

    /**
     * Kept in preferences under the collection id, so the chosen season survives leaving the
     * screen and is the fallback when selectedSeasonId matches no season.
     */
    var selectedSeasonIndex: Int
        get() = VHXApplication.preferences.getSelectedSeason(collection.id)
        set(value) {
            VHXApplication.preferences.setSelectedSeason(collection.id, value)
        }

    private val isLoading: Boolean
        get() = state is PaginatedAdapter.State.Loading

    // Index of loading row
    private val loadingIndex: Int
        get() = if (isLoading) {
            // The loading row sits after every item and leading row. For example, with 5 items, an
            // info row and a header row, it is at position 7.
            items.size + (detailInfoIndex >= 0).asInt() + (collectionHeaderIndex >= 0).asInt()
        } else {
            -1
        }

    // Total items
    override fun getTotalItems() = totalItems

    override fun setTotalItems(totalItems: Int) {
        this.totalItems = totalItems
    }

    /**
     * Series wait for their seasons before any page can run. Every other type shows the collection
     * itself straight away, which also flushes any pending request.
     */
    init {
        when (collection.type) {
            CollectionType.SERIES -> {
                seasonAdapter = CollectionSeasonAdapter(product, collection, selectedSeasonIndex)
                seasonAdapter?.setSeasonObserver { event ->
                    when (event) {
                        is CollectionSeasonAdapter.SeasonObserver.Selected -> {
                            // Picking a season saves it, switches the viewed collection and
                            // reloads. The dialog is closed after the reset.
                            selectedSeasonIndex = event.index
                            currentViewedCollection = event.seasons[event.index]
                            reset()
                            dismissSeasonDialog()
                        }
                        is CollectionSeasonAdapter.SeasonObserver.SeasonsLoaded -> {
                            // With no seasons there is nothing to fetch, so a waiting request is
                            // completed empty and the total becomes 0.
                            if (event.seasons.isEmpty()) {
                                totalItems = 0
                                pendingRequest?.success(emptyList())
                                pendingRequest = null
                                return@setSeasonObserver
                            }

                            // The constructor's selectedSeasonId wins when it matches a loaded
                            // season. A null result or -1 from indexOfFirst falls back to the
                            // saved index.
                            val selectedSeason = seasonAdapter?.items?.indexOfFirst {
                                it.id == selectedSeasonId
                            }.takeIf {
                                it != null && it > -1
                            } ?: selectedSeasonIndex

                            selectedSeasonIndex = selectedSeason

                            // If the saved index is past the end of the season list, no collection
                            // is set and any pending request keeps waiting.
                            currentViewedCollection = event.seasons.getOrNull(selectedSeasonIndex) ?: return@setSeasonObserver
                        }
                        is CollectionSeasonAdapter.SeasonObserver.NetworkError -> {
                            onCollectionActionListener?.invoke(CollectionActionType.NetworkError)
                        }
                    }
                }

                seasonAdapter?.requestItems()
            }
            else -> {
                currentViewedCollection = collection
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = when (viewType) {
            INFO -> {
                // Only one ItemDetailsView is ever built, and the same instance is returned for
                // later INFO view holders. It is disposed on detach.
                if (itemDetailsView == null) {
                    itemDetailsView = ItemDetailsView(parent.context).apply {
                        item = collection
                        onActionListener = { type ->
                            when (type) {
                                is ItemDetailsView.ActionType.WatchTrailer -> {
                                    onCollectionActionListener?.invoke(CollectionActionType.WatchTrailer(collection.trailerIdOrZero))
                                }
                                is ItemDetailsView.ActionType.StartWatching -> {
                                    // Start watching plays only the first entry of the watch list,
                                    // opened fullscreen.
                                    type.watchList.firstOrNull()?.let {
                                        onCollectionActionListener?.invoke(CollectionActionType.SelectedItem(it, onFullscreen = true))
                                    }
                                }
                                is ItemDetailsView.ActionType.PermissionRequired -> {
                                    onCollectionActionListener?.invoke(CollectionActionType.PermissionRequired)
                                }
                                else -> {}
                            }
                        }
                    }
                }
                itemDetailsView!!
            }
            HEADER -> {
                CollectionDetailsHeaderRow(parent.context)
            }
            FILE_CELL -> {
                // Extra files use their own holder and skip the VHXListItemHolder wrapper below. A
                // permission problem is reported the same way as from the info row.
                return ExtraFileViewHolder(parent.inflateCellLayout(viewType), Screen.COLLECTION_DETAIL) {
                    onCollectionActionListener?.invoke(CollectionActionType.PermissionRequired)
                }
            }
            else -> {
                parent.inflateCellLayout(viewType)
            }
        }

        // The parent collection id is taken at creation time. The SelectedItem action reads
        // currentViewedCollection again when it fires.
        return VHXListItemHolder(
            itemView = itemView,
            parentCollectionId = currentViewedCollection?.id,
            screen = Screen.COLLECTION_DETAIL,
            thumbnailType = (if (useCategoryItemLayout) collection.thumbnailType else null) ?: ThumbnailType.DEFAULT
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            HEADER -> (holder.itemView as? CollectionDetailsHeaderRow)?.apply {
                // The first header row gets the count or season title. Any other HEADER row is the
                // AdapterHeader marker, which shows the extras title with no dropdown or sort
                // action.
                if (position == collectionHeaderIndex) {
                    val strTitle = when (collection.type) {
                        CollectionType.MOVIE, CollectionType.PLAYLIST -> "${collection.videosCount} ${collection.getFormattedVideosText()}"
                        CollectionType.SERIES -> {
                            // The season dropdown is offered only when there is more than one
                            // season to choose from.
                            if (collection.seasonsCount > 1) {
                                onTitleDropdownAction = CollectionAdapterShowSeasons(this@apply, this@CollectionAdapter, position)
                            } else {
                                onTitleDropdownAction = null
                            }
                            (seasonAdapter?.items?.getOrNull(selectedSeasonIndex))?.name?.also {
                                // When the selected season's name is missing, the header is made
                                // INVISIBLE rather than GONE, so it keeps its space.
                                visibility = View.VISIBLE
                            } ?: run {
                                visibility = View.INVISIBLE
                                null
                            }
                        }
                        else -> null
                    }

                    title = strTitle

                    onSortButtonAction = CollectionAdapterShowSort(this@apply, this@CollectionAdapter, position)
                } else {
                    title = VHXApplication.getString(R.string.item_details_extra_header_text)
                    onTitleDropdownAction = null
                    onSortButtonAction = null
                }
            }

            FILE_CELL -> {
                // Shifts past the leading rows: itemCount minus items.size counts the info, header
                // and loading rows, and adding -1 while loading drops the trailing loading row.
                // With info and header rows, position 2 maps to item 0.
                val index = position - (itemCount + (if (isLoading) -1 else 0) - items.size)
                val extraFile = items.getOrNull(index) as? ExtraFile ?: return
                (holder as? ExtraFileViewHolder)?.bind(extraFile)
            }

            ITEM_CELL -> {
                if (useCategoryItemLayout) {
                    holder.itemView.findViewById<View?>(R.id.item_thumb)?.let {
                        // In the category layout there are no leading rows, so the position is
                        // also the item index here.
                        ViewCompat.setTransitionName(it, "ItemHolder_${items[position].id}_pos_$position")
                    }
                }

                val index = position - (itemCount + (if (isLoading) -1 else 0) - items.size)
                val item = items.getOrNull(index) ?: return

                (holder as VHXListItemHolder).bind(item, index == items.size - 1)
                holder.itemView.tag = index
                holder.onItemActionCallback = { action ->
                    when (action) {
                        is VHXListItemHolder.ItemAction.Selected -> {
                            onCollectionActionListener?.invoke(CollectionActionType.SelectedItem(action.item, currentViewedCollection?.id, holder.itemView))
                        }
                        is VHXListItemHolder.ItemAction.Download -> notifyItemChanged(position)
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Rows are the items plus one each for the loading row, the info row and the header row when
     * present.
     */
    override fun getItemCount() = items.size + (loadingIndex >= 0).asInt() + (detailInfoIndex >= 0).asInt() + (collectionHeaderIndex >= 0).asInt()

    /**
     * The fixed rows are checked first. Only the remaining positions are shifted into items, where
     * the marker, extra files and normal items get their own types.
     */
    override fun getItemViewType(position: Int) = when {
        position == detailInfoIndex -> {
            INFO
        }

        position == collectionHeaderIndex -> {
            HEADER
        }

        position == loadingIndex -> {
            LOADING
        }

        else -> {
            val pos = position - (itemCount + (if (isLoading) -1 else 0) - items.size)

            when (items[pos]) {
                is AdapterHeader -> HEADER
                is ExtraFile -> FILE_CELL
                else -> ITEM_CELL
            }
        }
    }

    override fun executePageRequest(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        val isCollectionSeries = collection.type == CollectionType.SERIES

        currentViewedCollection?.also {
            // Clearing first drops any earlier page subscription still running, so only one
            // response can update the list.
            disposables.clear()
            disposables.add(
                VimeoOTTApiClient
                    .product(product)
                    .collection(it)
                    .items(pageRequest.page, sortAscending = true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onNext = { result ->
                            totalItems = result.total

                            val data = if (result.total > 0 && result.items.isEmpty()) {
                                null
                            } else {
                                result.items
                            } ?: return@subscribeBy

                            val list = data.filterNotNull()

                            pageRequest.success(list.filterNot { !useCategoryItemLayout && it is ExtraFile }.toMutableList().also { local ->
                                collectionHeaderIndex = if (!useCategoryItemLayout && (local.isNotEmpty() || isCollectionSeries)) {
                                    detailInfoIndex + 1
                                } else {
                                    -1
                                }

                                if (!useCategoryItemLayout && list.count() > local.count()) {
                                    local.addAll(list.filterIsInstance<ExtraFile>())
                                }

                                // onFetchItemsSuccess fires only when the server reports no items
                                // at all.
                                if (result.total <= 0) {
                                    onFetchItemsSuccess?.invoke()
                                }
                            })
                        },
                        onError = {
                            debugLog(it.message ?: "")
                            pageRequest.failed()
                        }
                    )
            )
        } ?: run {
            // There is no collection to query yet. The setter of currentViewedCollection will run
            // this request later.
            pendingRequest = pageRequest
        }
    }

    override fun onRequestTimeout(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        onCollectionActionListener?.invoke(CollectionActionType.NetworkError)
    }

    override fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) {
        val index = items.indexOfFirst { it is ExtraFile }

        // Inserts the extras marker once, before the first extra file, in the detail layout only.
        // Later pages find the existing marker and skip this.
        if (index != -1 && !useCategoryItemLayout && items.none { it is AdapterHeader }) {
            items.add(index, AdapterHeader())
        }

        notifyDataSetChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Stops the info view's work and any page subscription when the list lets go of this
        // adapter.
        itemDetailsView?.dispose()
        disposables.clear()
    }

    fun refreshCollectionInfoResumeLayout() {
        itemDetailsView?.setUpDynamicButtons()
    }

    // Dialogs
    // ----------------------------------------------------------------------

    internal fun showSeasonDialog(context: Context, seasonAdapter: CollectionSeasonAdapter) {
        // Only one season picker may be open at a time.
        if (seasonDialog != null) return

        seasonDialog = when (Device.type) {
            Device.Type.TABLET -> {
                // The tablet list starts on the saved season. Choosing a season reaches this
                // adapter through the season observer, which closes the dialog.
                AlertDialog.Builder(context, R.style.ThemedDialog)
                    .setSingleChoiceItems(CollectionSeasonDialogAdapter(context, seasonAdapter), selectedSeasonIndex, CollectionAdapterNoOpSeasonClick)
                    .setOnDismissListener { seasonDialog = null }
                    .show()
            }
            else -> {
                SeasonFullscreenDialog(context, seasonAdapter, onDismissListener = DialogInterface.OnDismissListener { seasonDialog = null })
                    .also { it.show() }
            }
        }
    }

    private fun dismissSeasonDialog() {
        when (val dialog = seasonDialog) {
            is Dialog -> dialog.dismiss()
            is SeasonFullscreenDialog -> dialog.dismiss()
        }
        // Cleared here as well as in the dismiss listeners, so a later showSeasonDialog is not
        // blocked.
        seasonDialog = null
    }

    fun showSortDialog(context: Context?): AlertDialog? {
        // Returns null without showing anything when there is no context. The three options match
        // the order of sortIndex.
        return context?.let {
            val sortOptions = arrayOf(
                context.getString(R.string.item_details_filters_date_released_text),
                context.getString(R.string.item_details_filters_alphabetical_az_text),
                context.getString(R.string.item_details_filters_alphabetical_za_text)
            )

            AlertDialog.Builder(it, R.style.ThemedDialog)
                .setTitle(R.string.item_details_dialog_filters_title_text)
                .setSingleChoiceItems(sortOptions, sortIndex, CollectionAdapterSortChoiceListener(this, it))
                .show()
        }
    }

    // List layout
    // ----------------------------------------------------------------------

    private fun ViewGroup.inflateCellLayout(viewType: Int): View {
        // The loading row is checked first, then the category layout; the detail layout then picks
        // a row per device type.
        val layoutId = when {
            viewType == LOADING -> {
                R.layout.cell_loading
            }

            useCategoryItemLayout -> {
                if (viewType == FILE_CELL) {
                    R.layout.browse_extra_file_item
                } else {
                    R.layout.category_item_layout
                }
            }

            viewType == FILE_CELL -> {
                R.layout.row_extra_file
            }

            Device.type == Device.Type.TABLET -> {
                R.layout.tablet_collection_item_layout
            }

            else -> {
                R.layout.phone_collection_item_layout
            }
        }

        return inflate(layoutId)
    }

    fun getSpanSize(pos: Int, columnCount: Int): Int {
        val viewType = getItemViewType(pos)
        // The loading row spans the full grid width. Every other row, including the info and
        // header rows, takes one column.
        return if (viewType == LOADING) columnCount else 1
    }
}
