/*
 * Screen for searching videos and collections. A SearchView passes queries through
 * SearchQueryListener into search(). search() stores lastQuery, posts a SearchRunnable for the
 * results adapters and asks SearchViewModel to run the query. In onViewCreated the fragment
 * observes the view model's paged video and collection results and each tab's network state. Lists
 * are handed to the two adapters inside SearchPagerAdapter, and once both first pages exist
 * onBothTabsReady ends the loading stage, saves the recent search and may switch tabs. Failures go
 * to onSearchError, and the layout switches between recent suggestions, the tabbed results pager
 * and a message panel.
 */
package tv.vhx.search

import android.app.SearchManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.extension.lazyBind
import tv.vhx.home.HomeActivity
import tv.vhx.lists.Listable
import tv.vhx.util.Device
import tv.vhx.util.NetworkState
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.video.VideoDetailFragment

class SearchFragment : NoNetworkOverlayBaseFragment() {
    companion object {
        /**
         * Tab show/hide animation length in milliseconds; hideTabs uses 0 instead when it is asked
         * not to animate.
         */
        private const val ANIMATION_DURATION = 150L
        private const val PRODUCT_ID_EXTRA = "Search.productId"
        const val COLOR_EXTRA = "Search.color"
        /**
         * Pager page indices that onBothTabsReady compares against viewPager.currentItem to choose
         * which results page to show.
         */
        const val VIDEOS_TAB = 0
        const val COLLECTIONS_TAB = 1

        /**
         * The default color of -1 means no custom color: onViewCreated reads COLOR_EXTRA back and
         * turns -1 into a null customAccentColor.
         */
        fun newInstance(productId: Long, color: Int = -1): SearchFragment =
                SearchFragment().apply {
                    arguments = Bundle().apply {
                        putLong(PRODUCT_ID_EXTRA, productId)
                        putInt(COLOR_EXTRA, color)
                    }
                }
    }

    override val screen: Screen
        get() = Screen.SEARCH

    /**
     * Nullable view references, so each use below is a safe call that does nothing when the lookup
     * yields null.
     */
    private val tabLayout: TabLayout? by lazyBind(R.id.search_tab_bar)
    private val searchViewPager: ViewPager? by lazyBind(R.id.search_pager)
    private val messageLayout: View? by lazyBind(R.id.search_message_layout)
    private val message: TextView? by lazyBind(R.id.search_message)
    private val suggestionList: RecyclerView? by lazyBind(R.id.search_suggestions)

    /**
     * Set in setupSearch; hideKeyboard takes its window token and clears its focus.
     */
    internal var searchView: SearchView? = null

    /**
     * Null unless a color other than -1 was passed in; forwarded to VideoDetailFragment only when
     * non-null.
     */
    private var customAccentColor: Int? = null

    /**
     * Disposed in onStop; the call is skipped while it is null.
     */
    private var loadItemsDisposable: Disposable? = null
    private var searchViewModel: SearchViewModel? = null
    /**
     * Last query sent to the view model. search() compares against it to drop repeats,
     * onNetworkRetry re-runs it, and onBothTabsReady stores it as a recent search. It starts
     * empty, so setupSearch shows an empty box on first creation.
     */
    internal var lastQuery: String = ""
    internal val product: Product = BrandedManager.brandedProduct

    /**
     * Created once and holding this fragment, so query events can reach search and the layout
     * helpers.
     */
    private val queryListener: SearchQueryListener = SearchQueryListener(this)

    /**
     * Backed by the pager's adapter rather than a field: the getter yields null without a pager or
     * when the pager holds another adapter type, and the setter does nothing without a pager.
     */
    private var searchPagerAdapter: SearchPagerAdapter?
        get() = searchViewPager?.run { adapter as? SearchPagerAdapter }
        set(value) {
            searchViewPager?.adapter = value
        }

    /**
     * Same pattern for the suggestion list: the value lives on the RecyclerView, not in this
     * fragment.
     */
    private var suggestionAdapter: SearchSuggestionAdapter?
        get() = suggestionList?.run { adapter as? SearchSuggestionAdapter }
        set(value) {
            suggestionList?.adapter = value
        }

    /**
     * A Selected result opens a detail screen for a Video or a Collection, tagged with the item id
     * as a string; other item types do nothing. A NetworkError result shows the no-network overlay
     * instead.
     */
    private val searchListener: (SearchAdapter.SearchItemSelectedResult) -> Unit = { result ->
        if (result is SearchAdapter.SearchItemSelectedResult.Selected) {
            // Hidden before navigating so the keyboard does not stay over the detail screen.
            hideKeyboard()

            val item = result.item
            result.view.findViewById<View>(R.id.search_item_header)

            if (item is Video) {
                VideoDetailFragment.newInstance(item.id)
                        .apply {
                            // Add color extra
                            customAccentColor?.let { arguments?.putInt(VideoDetailFragment.COLOR_EXTRA, it) }
                            // For package products the detail screen is told not to offer the
                            // watchlist.
                            arguments?.putBoolean(VideoDetailFragment.NO_WATCHLIST_EXTRA, product.isPackage)
                        }
                        .let { videoDetailFragment ->
                            homeActivity?.navigateToFragment(videoDetailFragment, item.id.toString())
                        }
            } else if (item is Collection) {
                CollectionDetailsFragment.newInstance(item.id).let { collectionDetailsFragment ->
                    homeActivity?.navigateToFragment(collectionDetailsFragment, item.id.toString())
                }
            }
        } else if (result is SearchAdapter.SearchItemSelectedResult.NetworkError) {
            showNoNetworkOverlay()
        }
    }

    /**
     * Reached from either results observer once loadedBothFirstPages is true. It returns early if
     * either result value is null; each flag means that tab has at least one item.
     */
    private fun onBothTabsReady() {
        val updatedVideoItems = searchViewModel?.videoResults?.value?.isNotEmpty() ?: return
        val updatedCollectionItems = searchViewModel?.collectionResults?.value?.isNotEmpty() ?: return

        // Hide the No Network overlay if we have loaded stuff successfully
        hideNoNetworkOverlay()

        // Add recent search if search was successful
        context?.let { context ->
            if (lastQuery.isNotBlank()) {
                RecentSearch.addRecentSearch(context, lastQuery).let { wasAdded ->
                    if (wasAdded) {
                        suggestionAdapter?.add(lastQuery, index = 0)
                        messageLayout?.visibility = View.GONE
                    }
                }
            }
        }

        // Both adapters move to LOADED together, so neither tab keeps its searching state.
        searchPagerAdapter?.let { adapter ->
            adapter.videoAdapter.setStage(SearchAdapter.Stage.LOADED)
            adapter.collectionAdapter.setStage(SearchAdapter.Stage.LOADED)
        }

        // Example: on the videos tab with 0 videos and 3 collections, the pager moves to
        // collections. When both tabs or neither tab has results, the current tab stays.
        searchViewPager?.let { viewPager ->
            // If the current tab is empty, go to the other tab when it has results
            if (viewPager.currentItem == VIDEOS_TAB && !updatedVideoItems && updatedCollectionItems) {
                viewPager.currentItem = COLLECTIONS_TAB
            }
            else if (viewPager.currentItem == COLLECTIONS_TAB && updatedVideoItems && !updatedCollectionItems) {
                viewPager.currentItem = VIDEOS_TAB
            }
        }
    }

    /**
     * The overlay is used only when there is no network and the view model is missing or has not
     * loaded both first pages. Otherwise results on screen stay, both adapters leave the searching
     * stage, and a toast shows the title and message on two lines.
     */
    private fun onSearchError() {
        // Without network access and nothing loaded yet, show the No Network overlay
        if (!ConnectivityHelper.hasNetworkAccess &&
                (searchViewModel == null || searchViewModel?.loadedBothFirstPages() == false)) {
            showNoNetworkOverlay()
        } else {
            val message = "${getString(R.string.search_no_connection_title_error)}\n${getString(R.string.search_no_connection_message_error)}"

            searchPagerAdapter?.videoAdapter?.setStage(SearchAdapter.Stage.LOADED)
            searchPagerAdapter?.collectionAdapter?.setStage(SearchAdapter.Stage.LOADED)
            VHXApplication.showToast(message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Scoped to the fragment, so the view model and its results outlive view recreation while
        // the fragment exists.
        searchViewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()

        // Reloads recent searches each time the fragment resumes.
        refresh()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_search, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Maps the -1 default from newInstance to null.
        customAccentColor = arguments?.run { getInt(COLOR_EXTRA, -1).takeIf { it != -1 } }

        val context = view.context

        // Must run before the observers below: they submit lists to the adapters that setupViews
        // creates, and without those adapters the submits do nothing.
        setupViews(context)
        setupSearch()

        // Show the greeting message
        message?.text = getString(R.string.search_greetings_message_text)

        // Make sure the results pager is hidden
        searchViewPager?.visibility = View.GONE

        // Update padding
        updateBottomPadding()

        // Observe video result changes
        searchViewModel?.videoResults?.observe(viewLifecycleOwner, Observer<PagedList<Listable>> {
            // Each tab's list is shown as soon as it arrives, but stage and tab handling wait
            // until both first pages are in.
            searchPagerAdapter?.videoAdapter?.submitList(it)

            if (searchViewModel?.loadedBothFirstPages() == true) {
                onBothTabsReady()
            }
        })

        // Observe collection result changes
        searchViewModel?.collectionResults?.observe(viewLifecycleOwner, Observer<PagedList<Listable>> {
            searchPagerAdapter?.collectionAdapter?.submitList(it)

            if (searchViewModel?.loadedBothFirstPages() == true) {
                onBothTabsReady()
            }
        })

        // RUNNING puts this tab into the searching stage and FAILED goes to onSearchError; other
        // statuses are ignored. If both tabs fail, onSearchError runs once per tab.
        searchViewModel?.videoNetworkState?.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                NetworkState.Status.RUNNING -> {
                    searchPagerAdapter?.videoAdapter?.setStage(SearchAdapter.Stage.SEARCHING)
                }
                NetworkState.Status.FAILED -> {
                    onSearchError()
                }
                else -> {}
            }
        })

        searchViewModel?.collectionNetworkState?.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                NetworkState.Status.RUNNING -> {
                    searchPagerAdapter?.collectionAdapter?.setStage(SearchAdapter.Stage.SEARCHING)
                }
                NetworkState.Status.FAILED -> {
                    onSearchError()
                }
                else -> {}
            }
        })
    }

    override fun onStop() {
        super.onStop()
        loadItemsDisposable?.dispose()

    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()

        updateBottomPadding()
        refresh()
    }

    override fun onBackPressed(): Boolean {
        hideKeyboard()

        // Always returns false; this fragment only hides the keyboard on back.
        return false
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()

        updateBottomPadding()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Rebuilds the pager pages after a configuration change.
        searchPagerAdapter?.notifyDataSetChanged()
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()

        // Retry search
        search(lastQuery, true)
    }

    /**
     * Creates the suggestion and results adapters and links the tabs to the pager. The tabs start
     * hidden, with no animation.
     */
    private fun setupViews(context: Context) {
        // Setup recent search suggestions
        suggestionList?.layoutManager = SafeLinearLayoutManager(context)
        suggestionAdapter = SearchSuggestionAdapter(context).apply {
            listener = SearchSuggestionListener(this, this@SearchFragment, context)
        }

        // Create a new adapter
        searchPagerAdapter = SearchPagerAdapter().apply {
            setOnSearchItemSelectedListener(searchListener)
        }

        // Link tab layout with view pager
        tabLayout?.run {
            setupWithViewPager(searchViewPager)

            // Extra tab-selection listener added alongside the linking done by setupWithViewPager.
            addOnTabSelectedListener(SearchTabSelectedListener(searchViewPager, this@SearchFragment))

            hideTabs(animate = false)
        }

        searchViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                val tab = tabLayout?.run { getTabAt(position) }

                // Posted to the UI handler, so the tab work runs after this page-change callback
                // returns.
                VHXApplication.uiHandler.post(PageSelectedRunnable(tab))
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
    }

    private fun setupSearch() {
        // Get the SearchView and set the searchable configuration
        searchView = findViewById<SearchView>(R.id.search_view)?.apply {
            // The searchable configuration comes from the system SearchManager for the host
            // activity's component; if either is unavailable, null is passed on.
            val searchManager = context?.getSystemService(Context.SEARCH_SERVICE) as? SearchManager
            val searchableInfo = searchManager?.getSearchableInfo(activity?.componentName)

            // Puts lastQuery back into the box without submitting it.
            setQuery(lastQuery, false)
            setSearchableInfo(searchableInfo)
            setOnQueryTextListener(queryListener)

            findViewById<View>(R.id.search_close_btn)?.run {
                // The close button's listener gets the button, 1000 ms, the search view and this
                // fragment.
                setOnClickListener(SearchCloseClickListener(this, TimeUnit.SECONDS.toMillis(1), this@apply, this@SearchFragment))
            }
        }
    }

    /**
     * Recent searches replace the suggestion data, and the greeting panel is shown only when there
     * are none.
     */
    private fun refresh() {
        context?.let { context ->
            val recentSearches = RecentSearch.getRecentSearches(context)

            suggestionAdapter?.setData(recentSearches)

            messageLayout?.visibility = if (recentSearches.isEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    internal fun showSearchingLayout(animate: Boolean) {
        // With animate, the layout switch waits until the tabs have finished showing. Without it
        // the switch is immediate and the tabs are left as they are.
        if (animate) {
            showTabs {
                suggestionList?.visibility = View.GONE
                searchViewPager?.visibility = View.VISIBLE
                messageLayout?.visibility = View.GONE
            }
        } else {
            suggestionList?.visibility = View.GONE
            searchViewPager?.visibility = View.VISIBLE
            messageLayout?.visibility = View.GONE
        }
    }

    internal fun showSuggestionLayout() {
        // Zero-duration hide, so the tabs disappear at once before the suggestions show.
        hideTabs(animate = false)

        suggestionList?.visibility = View.VISIBLE
        searchViewPager?.visibility = View.GONE
        messageLayout?.visibility = View.GONE
    }

    /**
     * The tab bar is made visible first, then slid back to translationY 0 and faded to full alpha
     * over 150 ms. onShow runs from ShowTabsEndAction at the end.
     */
    internal fun showTabs(onShow: () -> Unit = ShowTabsDefault) {
        tabLayout?.let { tabLayout ->
            tabLayout.visibility = View.VISIBLE

            ViewCompat.animate(tabLayout)
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION)
                    .withEndAction(ShowTabsEndAction(onShow))
                    .start()
        }
    }

    /**
     * Slides the bar up by its own height while fading it out, then sets it GONE and runs onHide.
     * Example: a 48 px bar ends at translationY -48. With animate false the duration is 0, but the
     * end action still runs through the animator.
     */
    private fun hideTabs(animate: Boolean, onHide: (() -> Unit)? = null) {
        tabLayout?.let { tabLayout ->
            ViewCompat.animate(tabLayout)
                    .translationY(-tabLayout.height.toFloat())
                    .alpha(0f)
                    .setDuration(if (animate) ANIMATION_DURATION else 0)
                    .withEndAction {
                        this.tabLayout?.visibility = View.GONE
                        onHide?.invoke()
                    }
                    .start()
        }
    }

    /**
     * Does nothing when searchView is null; otherwise hides soft input for its window and clears
     * its focus.
     */
    internal fun hideKeyboard() {
        val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        searchView?.let { searchView ->
            inputManager?.hideSoftInputFromWindow(searchView.windowToken, 0)
            searchView.clearFocus()
        }
    }

    /**
     * Bottom padding equals the home activity's tab bar height, or the action bar height when
     * there is no home activity; the other three paddings are kept.
     */
    private fun updateBottomPadding() {
        searchViewPager?.let { searchViewPager ->
            val tabBarHeight = homeActivity?.getTabBarHeight() ?: Device.getActionBarHeight()

            searchViewPager.setPadding(searchViewPager.paddingLeft,
                    searchViewPager.paddingTop,
                    searchViewPager.paddingRight,
                    tabBarHeight)
        }
    }

    /**
     * Blank or repeated queries are dropped unless force is set. Example: "cats" followed by
     * "cats" searches once, while onNetworkRetry's force=true sends "cats" again; a blank query
     * with force also goes through.
     */
    fun search(query: String, force: Boolean = false) {
        if ((query.isBlank() || query == lastQuery) && !force) {
            return
        }

        // Stored first so onBothTabsReady and onNetworkRetry see the new query.
        lastQuery = query

        // Update the results adapter on the UI thread
        searchPagerAdapter?.let { adapter ->
            VHXApplication.uiHandler.post(SearchRunnable(adapter, this))
        }

        // Search!
        searchViewModel?.search(query)
    }
}
