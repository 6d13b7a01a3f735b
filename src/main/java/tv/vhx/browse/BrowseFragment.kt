/*
 * Hosts the Browse list with a BrowseAdapter that outlives the fragment's view: the field keeps
 * the adapter after onDestroyView, and onViewCreated reuses it and attaches its listeners again.
 * Pull-to-refresh and network retry both go through refresh, which shows the spinner and reloads
 * the adapter; onItemsAvailable later hides the spinner and the no-network overlay. Selections
 * come back as BrowseItemSelectedResult values, and onItemSelected turns them into a detail
 * fragment.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.extension.lazyBind
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.video.VideoDetailFragment

/**
 * This is the pull distance in pixels before a refresh starts.
 */
private const val SWIPE_REFRESH_TRIGGER_DISTANCE = 300

/**
 * The Browse tab: the product's rows of collections, pulled down to reload; a tapped cell opens its
 * video or collection, a row's title opens the row's collection.
 */
class BrowseFragment : NoNetworkOverlayBaseFragment() {

    override val screen: Screen
        get() = Screen.BROWSE

    private val swipeRefreshLayout: SwipeRefreshLayout? by lazyBind(R.id.browse_swipe_refresh)
    private val browseList: RecyclerView? by lazyBind(R.id.browse_list)

    /**
     * Kept after the view is destroyed, so returning to the tab reuses the rows already loaded.
     */
    internal var browseAdapter: BrowseAdapter? = null
        private set

    private val browseItemSelectedListener: (BrowseAdapter.BrowseItemSelectedResult) -> Unit = { result ->
        when (result) {
            is BrowseAdapter.BrowseItemSelectedResult.Selected -> onItemSelected(result)
            // Turns the spinner off before the no-network overlay covers the list.
            BrowseAdapter.BrowseItemSelectedResult.NetworkError -> {
                swipeRefreshLayout?.isRefreshing = false
                showNoNetworkOverlay()
            }
            // Nothing happens when the fragment has no home activity.
            BrowseAdapter.BrowseItemSelectedResult.ForbiddenAction -> homeActivity?.launchAccessGate()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, R.layout.fragment_browse, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipeRefreshLayout?.setDistanceToTriggerSync(SWIPE_REFRESH_TRIGGER_DISTANCE)
        swipeRefreshLayout?.setOnRefreshListener(BrowseFragmentRefreshListener(::refresh))

        // Only the adapter is reused; its listeners are set again for each new view.
        val adapter = browseAdapter ?: BrowseAdapter(BrandedManager.brandedProduct).also { browseAdapter = it }
        adapter.onBrowseItemSelectedListener = browseItemSelectedListener
        adapter.onItemsAvailable = {
            swipeRefreshLayout?.isRefreshing = false
            hideNoNetworkOverlay()
        }

        browseList?.let { list ->
            list.layoutManager = SafeLinearLayoutManager(list.context)
            list.adapter = adapter
        }
        // Applies the bottom padding once at creation; later changes of the tab bar call this
        // again.
        onTabBarHeightChanged()
    }

    override fun onDestroyView() {
        // Detaching the adapter lets the old RecyclerView go while browseAdapter keeps the adapter
        // alive.
        browseList?.adapter = null
        super.onDestroyView()
    }

    override fun onTabBarHeightChanged() {
        // Bottom padding equal to the tab bar height keeps the last row from sitting under the
        // bar; it is 0 without a home activity.
        browseList?.let { list ->
            list.setPadding(list.paddingLeft, list.paddingTop, list.paddingRight, homeActivity?.getTabBarHeight() ?: 0)
        }
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        refresh()
    }

    private fun refresh() {
        swipeRefreshLayout?.isRefreshing = true
        browseAdapter?.refresh()
    }

    private fun onItemSelected(selected: BrowseAdapter.BrowseItemSelectedResult.Selected) {
        // After a refresh the position may no longer have a row, and then nothing opens.
        val row = browseAdapter?.items?.getOrNull(selected.rowPosition) ?: return
        // A negative item position stands for the row's title, so the row's own collection opens.
        val item = if (selected.itemPosition < 0) null else row.getItem(selected.itemPosition)
        // An item that is neither a video nor a collection opens nothing.
        val fragment = when (item) {
            null -> CollectionDetailsFragment.newInstance(row.collection)
            is Video -> VideoDetailFragment.newInstance(item.id, row.collection.id, selected.enterFullScreen)
            is Collection -> CollectionDetailsFragment.newInstance(item)
            else -> return
        }
        // The tag is the opened item's id or, for a title, the row collection's id; for example,
        // video 42 gives "42".
        homeActivity?.navigateToFragment(fragment, (item?.id ?: row.collection.id).toString())
    }
}
