/*
 * Builds one tab view per enum entry into the bar layout and keeps them in a map keyed by entry.
 * Selecting a tab sets every tab's selected state and alpha, records the choice and then notifies
 * the listener. Badge calls toggle the badge view inside a tab's view. Tabs exist only after
 * onCreateView, so select or badge calls before it change no view.
 */
package tv.vhx.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.extension.inflate

/**
 * The phone app's bottom tab bar: one tab a [HomeTabBarItem], a badge dot on each.
 */
class HomeTabBarFragment : Fragment() {

  enum class HomeTabBarItem(@StringRes val titleRes: Int, @DrawableRes val iconRes: Int) {
    BROWSE(R.string.home_tab_browse_title, R.drawable.ic_tab_browse),
    SEARCH(R.string.home_tab_search_title, R.drawable.ic_tab_search),
    LISTS(R.string.home_tab_lists_title, R.drawable.ic_tab_lists),
    PROFILE(R.string.home_tab_profile_title, R.drawable.ic_tab_profile);

    companion object {
      /**
       * Returns null for a name no entry has, where valueOf would throw.
       */
      fun findByName(name: String): HomeTabBarItem? = values().firstOrNull { it.name == name }
    }
  }

  /**
   * Set only by selectTabItem; null until a tab is first selected.
   */
  var selectedTabItem: HomeTabBarItem? = null
    private set

  private var onTabSelectedListener: ((HomeTabBarItem) -> Unit)? = null
  private val tabViews = mutableMapOf<HomeTabBarItem, View>()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val tabBar = inflater.inflate(R.layout.fragment_home_tab_bar, container, false) as ViewGroup
    // Tabs go into the bar in enum declaration order: browse, search, lists, profile.
    HomeTabBarItem.values().forEach { item ->
      val tab = tabBar.inflate(R.layout.view_home_tab)
      tab.findViewById<TextView>(R.id.home_tab_label)?.apply {
        setText(item.titleRes)
        setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0)
      }
      tab.setOnClickListener { selectTabItem(item) }
      tabBar.addView(tab)
      // Each onCreateView replaces the entries, so the map points at the current view's tabs.
      tabViews[item] = tab
    }
    return tabBar
  }

  fun setOnTabSelectedListener(listener: (HomeTabBarItem) -> Unit) {
    onTabSelectedListener = listener
  }

  fun selectTabItem(homeTabBarItem: HomeTabBarItem) {
    selectedTabItem = homeTabBarItem
    tabViews.forEach { (item, tab) ->
      tab.isSelected = item == homeTabBarItem
      // Unselected tabs draw at half opacity.
      tab.alpha = if (item == homeTabBarItem) 1f else UNSELECTED_ALPHA
    }
    // Fires even when the tab was already selected, and also for calls made in code rather than by
    // a tap.
    onTabSelectedListener?.invoke(homeTabBarItem)
  }

  fun showTabBadge(homeTabBarItem: HomeTabBarItem) {
    tabViews[homeTabBarItem]?.findViewById<View>(R.id.home_tab_badge)?.visibility = View.VISIBLE
  }

  fun hideTabBadge(homeTabBarItem: HomeTabBarItem) {
    tabViews[homeTabBarItem]?.findViewById<View>(R.id.home_tab_badge)?.visibility = View.GONE
  }

  private companion object {
    const val UNSELECTED_ALPHA = 0.5f
  }
}
