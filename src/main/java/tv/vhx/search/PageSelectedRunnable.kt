package tv.vhx.search

import com.google.android.material.tabs.TabLayout

/**
 * Selects the tab of the page the results pager moved to.
 */
class PageSelectedRunnable(private val tab: TabLayout.Tab?) : Runnable {
    override fun run() {
        tab?.takeUnless { it.isSelected }?.select()
    }
}
