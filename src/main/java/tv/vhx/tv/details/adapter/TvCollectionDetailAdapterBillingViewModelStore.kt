/*
 * Each call returns the given activity's ViewModelStore, so the store is read only when invoked.
 */
package tv.vhx.tv.details.adapter

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class TvCollectionDetailAdapterBillingViewModelStore(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
