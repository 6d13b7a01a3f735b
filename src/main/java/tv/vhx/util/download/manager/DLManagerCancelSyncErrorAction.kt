/*
 * On a cancellation error, posts the optional error callback to the main thread without passing
 * the error on; null does nothing.
 */
package tv.vhx.util.download.manager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

internal class DLManagerCancelSyncErrorAction internal constructor(private val errorAction: (() -> Unit)?): Consumer<Throwable> {
    override fun accept(error: Throwable) {
        errorAction?.let { AndroidSchedulers.mainThread().scheduleDirect(it) }
    }
}
