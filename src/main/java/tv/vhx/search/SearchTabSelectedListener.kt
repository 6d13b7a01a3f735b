package tv.vhx.search

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/**
 * Shows the page of the selected results tab and puts the keyboard away.
 */
class SearchTabSelectedListener(
    private val viewPager: ViewPager?,
    private val fragment: SearchFragment
) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab) {
        viewPager?.currentItem = tab.position
        fragment.hideKeyboard()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
