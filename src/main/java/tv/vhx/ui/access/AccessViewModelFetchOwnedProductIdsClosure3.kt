/*
 * Turns any failure while fetching owned product IDs into an error Single carrying
 * OwnedProductsLoadException. A Throwable that is not an Exception is passed on as a null cause.
 */
package tv.vhx.ui.access

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

object AccessViewModelFetchOwnedProductIdsClosure3: Function<Throwable, SingleSource<out ArrayList<Long>>> {
    override fun apply(it: Throwable): SingleSource<out ArrayList<Long>> {
        return Single.error(AccessViewModel.OwnedProductsLoadException(4, "Failed to load client products", it as? Exception))
    }
}
