/*
 * Looks up the watch list menu item's action provider when invoked, reading the action bar's
 * watchListMenuItem at that moment.
 */
package tv.vhx.video

import androidx.core.view.MenuItemCompat

/**
 * Class to lazy load the _watch list_ [WatchListActionProvider].
 */
internal class VHXVideoActionBarWatchListProviderLookup(
        private val actionBar: VHXVideoActionBar
) : () -> WatchListActionProvider {

    override fun invoke(): WatchListActionProvider {
        // The cast throws if the item has no action provider or one of another type.
        return MenuItemCompat.getActionProvider(actionBar.watchListMenuItem) as WatchListActionProvider
    }
}
