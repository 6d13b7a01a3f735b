/*
 * Loads the product's browse collections page by page through the product's items request, hands
 * each page to BrowseAdapterPageConsumer, and shows the rows after an optional notification
 * header. headerCellCount offsets every adapter position, so the row index is always position
 * minus headerCellCount: with the notification row showing (count 1), position 3 binds items[2].
 * updateNotificationRow picks a manager and inserts the header, and onBindViewHolder starts that
 * manager's session when the header is bound. refresh disposes pending page requests before
 * resetting, so a late reply for the old list cannot reach the page consumer.
 */
package tv.vhx.browse

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.extension.addToContainer
import tv.vhx.extension.inflate
import tv.vhx.notifications.AbstractNotificationManager
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.notifications.push.EnablePushNotificationsManager
import tv.vhx.notifications.review.AppReviewManager
import tv.vhx.notifications.update.UpdateAppVersionManager
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.adapters.pagination.PaginatedAdapter

/**
 * The rows of the Browse tab, a page of the product's browse collections at a time (featured rows first,
 * hidden rows left out), under a notification row when one of the notification managers has something to say.
 */
class BrowseAdapter(val product: Product) : PaginatedAdapter<BrowseRowAdapter, RecyclerView.ViewHolder>() {

    /**
     * These outcomes are delivered through onBrowseItemSelectedListener; the fragment opens the
     * item of Selected, shows the no-network overlay for NetworkError and the access gate for
     * ForbiddenAction.
     */
    sealed class BrowseItemSelectedResult {
        class Selected(val view: View, val rowPosition: Int, val itemPosition: Int, val enterFullScreen: Boolean) : BrowseItemSelectedResult()
        object NetworkError : BrowseItemSelectedResult()
        object ForbiddenAction : BrowseItemSelectedResult()
    }

    interface OnActionListener {
        fun onTitleClick(view: View, rowPosition: Int)
        fun onItemClick(view: View, rowPosition: Int, itemPosition: Int, enterFullScreen: Boolean = false)
        fun onError()
        fun onForbiddenAction()
    }

    /**
     * These are the view type codes that getItemViewType returns and onCreateViewHolder switches
     * on.
     */
    companion object {
        private const val NOTIFICATION = 0
        private const val ROW = 1
        private const val FEATURED_ROW = 2

        /**
         * This is a getter, so each read builds a new list; the order sets the priority, since
         * updateNotificationRow takes the first manager that wants a session.
         */
        private val notificationManagers: List<AbstractNotificationManager>
            get() = listOf(UpdateAppVersionManager, AppReviewManager, EnablePushNotificationsManager)
    }

    var onBrowseItemSelectedListener: ((BrowseItemSelectedResult) -> Unit)? = null
    var onItemsAvailable: (() -> Unit)? = null
    var isRefreshing = false

    val actionListener: OnActionListener = BrowseAdapterActionListener(this)

    /**
     * The my-list row is always hidden, and continue watching is hidden only when the preference
     * says so; the set is read once, so a later change to the preference is not seen by this
     * instance.
     */
    val hiddenElementsSlug: Set<String> = HashSet<String>().apply {
        add(VHXApplication.getString(R.string.browse_my_list_slug))
        if (VHXApplication.preferences.hideContinueWatching) add(VHXApplication.getString(R.string.browse_continue_watching_slug))
    }

    /** Rows of the pages so far left out as hidden. */
    var removed = 0

    var showNotificationHolder = false
    /**
     * Cells above the first row, 0 or 1 here; every mapping between positions and rows subtracts
     * it.
     */
    var headerCellCount = 0
    private var notificationManager: AbstractNotificationManager? = null
    private var notificationSession: NotificationSession? = null

    /**
     * The plain rows' inner lists share one pool so cell views recycle across rows; featured rows
     * do not join it.
     */
    private val sharedViewPool = RecyclerView.RecycledViewPool()
    private val disposables = CompositeDisposable()

    init {
        setOnStateChangedListener(BrowseAdapterStateListener(this))
    }

    /** Shows the notification row when it is not showing and one of the managers wants to start a session. */
    fun updateNotificationRow() {
        // Only one notification row is shown at a time; without this guard a second call would
        // insert another header and shift every row down.
        if (showNotificationHolder) return
        val manager = notificationManagers.firstOrNull { it.shouldStartSession } ?: return
        notificationManager = manager
        showNotificationHolder = true
        headerCellCount++
        notifyItemInserted(0)
    }

    override fun executePageRequest(pageRequest: PageRequest<BrowseRowAdapter>) {
        // Page 1 means a fresh load, so the count of rows hidden on earlier pages restarts at
        // zero.
        if (pageRequest.page == 1) removed = 0
        // Results are observed on the main thread because adapter notifications must run there; on
        // error the refresh flag drops, the page request is marked failed and the listener is
        // told.
        VimeoOTTApiClient.product(product).items(pageRequest.page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { page -> BrowseAdapterPageConsumer(this, pageRequest).accept(page) },
                onError = {
                    isRefreshing = false
                    pageRequest.failed()
                    actionListener.onError()
                }
            )
            .addToContainer(disposables)
    }

    override fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) {
        // Page indices count rows only, so the header is added: a 10-row page at startIndex 20
        // with the notification showing inserts positions 21 to 30.
        notifyItemRangeInserted(headerCellCount + startIndex, size)
    }

    override fun getItemCount(): Int = headerCellCount + items.size

    override fun getItemViewType(position: Int): Int = when {
        position < headerCellCount -> NOTIFICATION
        // Header positions are matched first, so the subtraction never goes below zero.
        items[position - headerCellCount].useFeatureLayout -> FEATURED_ROW
        else -> ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        NOTIFICATION -> NotificationViewHolder(parent.inflate(R.layout.browse_notification_cell))
        FEATURED_ROW -> {
            val view = parent.inflate(R.layout.browse_featured_row)
            // Each inner list gets its own horizontal layout manager, since a RecyclerView cannot
            // share one.
            view.findViewById<RecyclerView>(R.id.featured_collection_view)?.layoutManager =
                SafeLinearLayoutManager(parent.context).apply { orientation = LinearLayoutManager.HORIZONTAL }
            BrowseRowHolder(view, actionListener)
        }
        else -> {
            val view = parent.inflate(R.layout.browse_row)
            view.findViewById<RecyclerView>(R.id.browse_row_list)?.layoutManager =
                SafeLinearLayoutManager(parent.context).apply { orientation = LinearLayoutManager.HORIZONTAL }
            BrowseRowHolder(view, actionListener).apply { setRecycledViewPool(sharedViewPool) }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is NotificationViewHolder -> {
                // Maps the chosen manager to its session factory; any other manager leaves no
                // session.
                val startSession: ((NotificationViewHolder, () -> Unit) -> NotificationSession)? = when (notificationManager) {
                    UpdateAppVersionManager -> BrowseAdapterUpdateAppSession(UpdateAppVersionManager)
                    AppReviewManager -> BrowseAdapterAppReviewSession(AppReviewManager)
                    EnablePushNotificationsManager -> BrowseAdapterPushNotificationsSession(EnablePushNotificationsManager)
                    else -> null
                }
                notificationSession = startSession?.invoke(holder, BrowseAdapterNotificationFinished(this))
            }
            is BrowseRowHolder -> {
                val rowPosition = position - headerCellCount
                val row = items[rowPosition]
                holder.bind(row, rowPosition, row.useFeatureLayout)
            }
        }
    }

    /** Loads the rows again from the first page. */
    fun refresh() {
        // The refresh flag is raised before the reset, and the error path in executePageRequest
        // lowers it again.
        isRefreshing = true
        disposables.clear()
        reset()
    }
}
