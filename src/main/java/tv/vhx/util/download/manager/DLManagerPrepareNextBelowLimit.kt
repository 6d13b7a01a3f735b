/*
 * Passes a count only while it is below MAX_SIMULTANEOUS_DOWNLOADS; a count equal to the limit
 * fails.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Predicate

internal object DLManagerPrepareNextBelowLimit: Predicate<Int> {
    override fun test(count: Int): Boolean {
        return count < MAX_SIMULTANEOUS_DOWNLOADS
    }
}
