/*
 * A Callable that returns the negation of isOnMyList.
 */
package tv.vhx.collection

import java.util.concurrent.Callable

internal class VHXListItemHolderMyListAdded(val isOnMyList: Boolean) : Callable<Boolean> {
    override fun call() = !isOnMyList
}
