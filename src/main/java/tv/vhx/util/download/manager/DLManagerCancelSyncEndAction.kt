/*
 * Posts the optional end callback of a cancellation to the Android main thread; a null callback
 * does nothing.
 */
package tv.vhx.util.download.manager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action

internal class DLManagerCancelSyncEndAction internal constructor(private val endAction: (() -> Unit)?): Action {
    override fun run() {
        endAction?.let { AndroidSchedulers.mainThread().scheduleDirect(it) }
    }
}
