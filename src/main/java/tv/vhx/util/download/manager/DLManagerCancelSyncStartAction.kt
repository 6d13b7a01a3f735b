/*
 * When a cancellation is subscribed, posts the optional start callback to the main thread; the
 * Disposable is ignored, and null does nothing.
 */
package tv.vhx.util.download.manager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

internal class DLManagerCancelSyncStartAction internal constructor(private val startAction: (() -> Unit)?): Consumer<Disposable> {
    override fun accept(disposable: Disposable) {
        startAction?.let { AndroidSchedulers.mainThread().scheduleDirect(it) }
    }
}
