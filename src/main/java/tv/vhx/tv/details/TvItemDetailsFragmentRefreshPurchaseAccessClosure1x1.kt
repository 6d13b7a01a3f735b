/*
 * An RxJava Action that does nothing when run, for a completion needing no follow-up.
 */
package tv.vhx.tv.details

import io.reactivex.functions.Action

internal object TvItemDetailsFragmentRefreshPurchaseAccessClosure1x1 : Action {
    override fun run() {
        // No-op
    }
}
