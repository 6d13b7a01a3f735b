/*
 * Tab listener whose selection handler passes the selected tab's position to the fragment's
 * videoPagerAdapter, if that adapter exists.
 */
package tv.vhx.video

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

class VideoDetailFragmentTabSelectedListener internal constructor(
    pager: ViewPager,
    private val fragment: VideoDetailFragment
) : TabLayout.ViewPagerOnTabSelectedListener(pager) {
    override fun onTabSelected(tab: TabLayout.Tab) {
        fragment.videoPagerAdapter?.onTabSelected(tab.position)
    }
}
