/*
 * Supplies the search pager's two pages. Each page is a RecyclerView bound to one of two
 * SearchAdapters that live as long as this adapter does. Because the adapters outlive the page
 * views, results submitted while a page is torn down show once the page is built again.
 * destroyItem detaches the adapter before removing the view.
 */
package tv.vhx.search

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.SafeLinearLayoutManager

/**
 * The search tab's two pages, videos ([SearchFragment.VIDEOS_TAB]) and collections ([SearchFragment.COLLECTIONS_TAB]),
 * each a list of its results.
 */
class SearchPagerAdapter : PagerAdapter() {

    val videoAdapter = SearchAdapter()
    val collectionAdapter = SearchAdapter()

    fun setOnSearchItemSelectedListener(listener: (SearchAdapter.SearchItemSelectedResult) -> Unit) {
        videoAdapter.onSearchItemSelectedListener = listener
        collectionAdapter.onSearchItemSelectedListener = listener
    }

    /**
     * Any position other than VIDEOS_TAB maps to collections.
     */
    private fun adapterAt(position: Int): SearchAdapter =
        if (position == SearchFragment.VIDEOS_TAB) videoAdapter else collectionAdapter

    override fun getCount(): Int = 2

    override fun getPageTitle(position: Int): CharSequence = VHXApplication.getString(
        if (position == SearchFragment.VIDEOS_TAB) R.string.search_videos_tab_title_text else R.string.search_collections_tab_title_text
    )

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        RecyclerView(container.context).apply {
            layoutManager = SafeLinearLayoutManager(container.context)
            adapter = adapterAt(position)
            container.addView(this)
        }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        (page as RecyclerView).adapter = null
        container.removeView(page)
    }

    /**
     * The page object is the view itself, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, page: Any): Boolean = view === page
}
