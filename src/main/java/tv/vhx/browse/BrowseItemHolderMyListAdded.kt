/*
 * Returns, on each call, the negation of the onMyList flag given at construction.
 */
package tv.vhx.browse

import java.util.concurrent.Callable

internal class BrowseItemHolderMyListAdded(private val onMyList: Boolean) : Callable<Boolean> {

    override fun call(): Boolean {
        return !onMyList
    }
}
