package tv.vhx.tv.home

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import tv.vhx.R
import tv.vhx.extension.getStackTag
import tv.vhx.tv.home.explore.TvBrowseFragment
import tv.vhx.tv.utils.BaseTvActivity
import tv.vhx.ui.access.GateFragment
import tv.vhx.util.Branded

/**
 * The TV app's activity: the home pages, and the screens opened from them on top.
 */
class TvHomeActivity : BaseTvActivity() {

    override fun instantiateContentFragment(): Fragment = TvHomeFragment()

    /**
     * Shows [fragment] over the current screen (gates over everything), back returns.
     */
    fun navigateToFragment(fragment: Fragment) {
        val containerId = if (fragment is GateFragment) R.id.gate_container else R.id.container
        supportFragmentManager.beginTransaction()
            .add(containerId, fragment, fragment.getStackTag())
            .addToBackStack(fragment.getStackTag())
            .setReorderingAllowed(true)
            .commit()
    }
}

/**
 * The TV home: its pages, with the Explore page first.
 */
class TvHomeFragment : BrowseSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Branded.appName
        headersState = HEADERS_ENABLED
        mainFragmentRegistry.registerFragment(PageRow::class.java, object : BrowseSupportFragment.FragmentFactory<Fragment>() {
            override fun createFragment(row: Any?): Fragment = TvBrowseFragment()
        })
        adapter = ArrayObjectAdapter(ListRowPresenter()).apply {
            add(PageRow(HeaderItem(EXPLORE_PAGE_ID, getString(R.string.tv_home_explore_text))))
        }
    }

    private companion object {
        const val EXPLORE_PAGE_ID = 0L
    }
}
