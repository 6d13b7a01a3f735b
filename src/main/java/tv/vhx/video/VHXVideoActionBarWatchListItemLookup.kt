package tv.vhx.video

import android.view.MenuItem

import tv.vhx.R

/**
 * Class to lazy load a _watch list_ [MenuItem].
 */
internal class VHXVideoActionBarWatchListItemLookup(
        private val actionBar: VHXVideoActionBar
) : () -> MenuItem {

    override fun invoke(): MenuItem {
        // Reads the action bar's menu at call time, so the menu has to be inflated by then.
        return actionBar.menu.findItem(R.id.action_add_to_playlist)
    }
}
