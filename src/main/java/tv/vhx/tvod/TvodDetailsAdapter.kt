/*
 * Shows one purchase's items in a paginated RecyclerView. Position 0 is a details header, followed
 * by one row per item, and a loader row comes last while a page loads. Extra files get a file
 * cell, and other items get a phone or tablet cell. Pages come from PurchaseApiClient on the main
 * thread and complete the base adapter's page requests. Their subscriptions are cleared on detach.
 * Item taps and request timeouts reach the owner through onPurchaseActionListener as
 * PurchaseActionType values.
 */
package tv.vhx.tvod

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.collection.ExtraFileViewHolder
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.ui.collections.ItemDetailsView
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.util.adapters.pagination.VHXSortedPaginatedAdapter

class TvodDetailsAdapter(private val tvodId: Long, private val itemDetailsView: ItemDetailsView) :
    VHXSortedPaginatedAdapter<Item, RecyclerView.ViewHolder>() {

    /**
     * View types are layout resource ids, so loader and item cells inflate their view type
     * directly.
     */
    companion object {
        private const val CELL = R.layout.phone_collection_item_layout
        private const val CELL_TABLET = R.layout.tablet_collection_item_layout
        private const val FILE_CELL = R.layout.row_extra_file
        private const val INFO = R.layout.collection_detail_view
        private const val LOADING = R.layout.cell_loading
    }

    private val disposables = CompositeDisposable()


    private val isLoading: Boolean
        get() = state is PaginatedAdapter.State.Loading

    /**
     * No loader when idle. At 0 when there are no items yet, since no header is shown then.
     * Otherwise it sits after the header and all items: 3 items put it at 4.
     */
    private val loadingIndex: Int
        get() = when {
            !isLoading -> -1
            items.isEmpty() -> 0
            else -> items.size + 1
        }

    val purchaseButtonText: String?
        get() = itemDetailsView.getPurchaseButtonText()

    var onPurchaseActionListener : ((PurchaseActionType) -> Unit)? = null

    /**
     * Called only when a successful page reports a total of zero or less.
     */
    var onFetchItemsSuccess: (() -> Unit)? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADING -> LoaderViewHolder(parent.inflate(viewType))
            // The header wraps the single itemDetailsView passed to the constructor instead of
            // inflating a layout.
            INFO -> PurchaseInfoViewHolder(itemDetailsView)
            FILE_CELL -> ExtraFileViewHolder(
                parent.inflate(FILE_CELL),
                Screen.COLLECTION_DETAIL,
                { itemDetailsView.triggerPurchaseDialog() }
            )
            else -> VHXListItemHolder(
                parent.inflate(viewType),
                parentCollectionId = tvodId,
                screen = Screen.COLLECTION_DETAIL
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is VHXListItemHolder) {
            // Whenever items exist, the subtracted term works out to 1, loading or not, so the
            // header is skipped: position 3 binds items[2], and the flag marks the last item.
            val offsetPosition = position - (itemCount + (if (isLoading) -1 else 0) - items.size)
            items.getOrNull(offsetPosition)?.let { item ->
                holder.bind(item, offsetPosition == items.size - 1, tvodId)
                holder.itemView.tag = offsetPosition
                holder.onItemActionCallback = { action ->
                    if (action is VHXListItemHolder.ItemAction.Selected) {
                        // Only Selected actions are forwarded, together with the row's view.
                        onPurchaseActionListener?.invoke(PurchaseActionType.SelectedItem(holder.itemView, action.item))
                    }
                }
            }
        } else if (holder is ExtraFileViewHolder) {
            val offsetPosition = position - (itemCount + (if (isLoading) -1 else 0) - items.size)
            (items.getOrNull(offsetPosition) as? ExtraFile)?.let { file ->
                holder.bind(file, purchaseId = tvodId)
            }
        }
    }

    /**
     * The header row is added only when there are items. 3 items while loading gives 3 + 1 + 1 =
     * 5. An empty list gives 0, or 1 for just the loader.
     */
    override fun getItemCount(): Int {
        return items.size.let {
            if (it == 0) 0
            else it + 1
        } + loadingIndex.let {
            if (it < 0) 0
            else 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked before position 0, so with no items and a load running, position 0 is the
            // loader and not the header.
            position == loadingIndex -> LOADING
            position == 0 -> INFO
            else -> {
                val offsetPosition = position - (itemCount + (if (isLoading) -1 else 0) - items.size)
                when {
                    // Same header offset as in onBindViewHolder. ExtraFile items get the file
                    // cell, and other items get a tablet or phone layout from Device.type.
                    items[offsetPosition] is ExtraFile -> FILE_CELL
                    Device.type == Device.Type.TABLET -> CELL_TABLET
                    else -> CELL
                }
            }
        }
    }

    override fun executePageRequest(pageRequest: PaginatedAdapter.PageRequest<Item>) {

        // Results arrive on the main thread. A page reporting a positive total but no items calls
        // neither success nor failed.
        val request = PurchaseApiClient.items(tvodId, pageRequest.page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    debugLog(it.message ?: "")
                    pageRequest.failed()
                },
                onSuccess = { listPage ->

                    totalItems = listPage.total
                    val list = if (listPage.total > 0 && listPage.items.isEmpty()) null else listPage.items
                    list?.let {
                        if (listPage.total <= 0) {
                            onFetchItemsSuccess?.invoke()
                        }
                        // When the total is zero or less, the returned list, possibly empty, still
                        // completes the request.
                        pageRequest.success(it)
                    }
                }
            )

        // Clearing disposables on detach disposes this subscription if it is still running.
        request.addToContainer(disposables)
    }

    override fun onRequestTimeout(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        // A timed-out page reaches the owner as a NetworkError.
        onPurchaseActionListener?.invoke(PurchaseActionType.NetworkError)
    }

    override fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) {
        // Reload the entire data set.
        notifyDataSetChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        disposables.clear()
    }

    /**
     * With columnCount 3, the loader spans 3 and header, item and file rows span 1.
     */
    fun getSpanSize(pos: Int, columnCount: Int): Int =
        when (getItemViewType(pos)) {
            LOADING -> columnCount
            else ->
                //the loading cell spans the full width, every other view takes one column
                1
        }
}
