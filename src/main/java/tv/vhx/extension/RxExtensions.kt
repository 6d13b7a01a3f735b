/*
 * Puts a disposable into a composite, which disposes it when cleared.
 */
package tv.vhx.extension

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.addToContainer(container: CompositeDisposable) {
    container.add(this)
}
