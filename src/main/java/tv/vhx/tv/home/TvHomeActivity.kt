/*
 * Runs the TV app's home and the screens opened from it. TvHomeActivity hosts TvHomeFragment and
 * stacks each new screen on the back stack through navigateToFragment, hiding what was visible. It
 * also hands key and motion events to a visible playback screen before its own handling.
 * TvHomeFragment lists its headers as PageRows and maps each header id to a page fragment. The
 * Explore and Settings ids get real pages. The three negative ids get an empty EntryPage and open
 * a category screen when their header is clicked.
 */
package tv.vhx.tv.home

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.extension.stackTag
import tv.vhx.tv.category.TvCategoryFragment
import tv.vhx.tv.home.explore.TvBrowseFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.utils.BaseTvActivity
import tv.vhx.ui.access.GateFragment
import tv.vhx.util.Branded

/**
 * The TV app's activity: the home pages, and the screens opened from them on top.
 */
class TvHomeActivity : BaseTvActivity() {

    override fun instantiateContentFragment(): Fragment = TvHomeFragment()

    /**
     * Shows [fragment] in place of the current screen (gates over everything, which they hide), back returns.
     */
    fun navigateToFragment(fragment: Fragment) {
        // Gates go into a container of their own, above the regular screens.
        val containerId = if (fragment is GateFragment) R.id.gate_container else R.id.container
        val transaction = supportFragmentManager.beginTransaction()
        // A gate hides every visible fragment in any container, while a regular screen hides only
        // the visible ones in its own container. Popping the back stack entry reverses both the
        // hides and the add, so the previous screen shows again.
        supportFragmentManager.fragments.filter { (fragment is GateFragment || it.id == containerId) && !it.isHidden }.forEach { transaction.hide(it) }
        transaction
            .add(containerId, fragment, fragment.stackTag)
            .addToBackStack(fragment.stackTag)
            .setReorderingAllowed(true)
            .commit()
    }

    /**
     * Null when no playback fragment exists or none is visible.
     */
    private val visiblePlaybackFragment: TvPlaybackFragment?
        get() = supportFragmentManager.fragments.filterIsInstance<TvPlaybackFragment>().firstOrNull { it.isVisible }

    /**
     * The playback screen sees each key first, and the activity's default handling runs only when
     * it returns false or none is visible. The `== true` turns the null of the safe call into
     * false.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        visiblePlaybackFragment?.dispatchKeyEvent(event) == true || super.dispatchKeyEvent(event)

    override fun onGenericMotionEvent(event: MotionEvent): Boolean =
        visiblePlaybackFragment?.onGenericMotionEvent(event) == true || super.onGenericMotionEvent(event)
}

/**
 * The TV home: its pages (Explore, Settings) and its entries that open as screens of their own
 * (My List, Continue Watching, Purchases, and Search from the title's search orb).
 */
class TvHomeFragment : BrowseSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Branded.appName
        headersState = HEADERS_ENABLED
        // The factory picks a page by header id. Every id other than Explore and Settings gets an
        // EntryPage, because those entries open as screens of their own instead.
        mainFragmentRegistry.registerFragment(PageRow::class.java, object : BrowseSupportFragment.FragmentFactory<Fragment>() {
            override fun createFragment(row: Any?): Fragment = when ((row as PageRow).id) {
                EXPLORE_PAGE_ID -> TvBrowseFragment()
                SETTINGS_PAGE_ID -> TvSettingsFragment()
                else -> EntryPage()
            }
        })
        // Headers appear in the order they are added here.
        adapter = ArrayObjectAdapter(ListRowPresenter()).apply {
            add(PageRow(HeaderItem(EXPLORE_PAGE_ID, getString(R.string.tv_home_explore_text))))
            add(PageRow(HeaderItem(MY_LIST_ID, getString(R.string.general_section_my_list_text))))
            add(PageRow(HeaderItem(CONTINUE_WATCHING_ID, getString(R.string.general_section_resume_watching_text))))
            add(PageRow(HeaderItem(PURCHASES_ID, getString(R.string.library_tabs_purchases_title_text))))
            add(PageRow(HeaderItem(SETTINGS_PAGE_ID, getString(R.string.tv_home_settings_text))))
        }
        // Does nothing when the fragment is hosted by some other activity.
        setOnSearchClickedListener { (activity as? TvHomeActivity)?.navigateToFragment(TvSearchFragment()) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Entry headers open TvCategoryFragment on top, passing the header id as the category id.
        // Any other header hides the header panel and moves focus into its page.
        headersSupportFragment.setOnHeaderClickedListener { _, row ->
            when (row.id) {
                MY_LIST_ID, CONTINUE_WATCHING_ID, PURCHASES_ID -> (activity as? TvHomeActivity)
                    ?.navigateToFragment(TvCategoryFragment.newInstance(row.id, false, ThumbnailType.DEFAULT))
                else -> {
                    startHeadersTransition(false)
                    mainFragment?.view?.requestFocus()
                }
            }
        }
    }

    /** The page behind an entry's header: the entry opens as its own screen when its header is clicked. */
    class EntryPage : Fragment(R.layout.fragment_tv_empty), BrowseSupportFragment.MainFragmentAdapterProvider {
        /**
         * Lazy, so the page hands the browse fragment the same adapter on every call.
         */
        private val fragmentAdapter by lazy { NoScaleMainFragmentAdapter(this) }

        override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = fragmentAdapter
    }

    private companion object {
        /**
         * Page ids are non-negative and entry ids negative, so the two sets never collide in the
         * `when` branches.
         */
        const val EXPLORE_PAGE_ID = 0L
        const val SETTINGS_PAGE_ID = 1L

        // the category ids TvCategoryFragment knows
        const val CONTINUE_WATCHING_ID = -1L
        const val MY_LIST_ID = -2L
        const val PURCHASES_ID = -3L
    }
}
