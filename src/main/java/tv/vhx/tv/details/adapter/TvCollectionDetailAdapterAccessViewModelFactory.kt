/*
 * Each call returns the given activity's default ViewModel factory, so the factory is looked up
 * only when needed.
 */
package tv.vhx.tv.details.adapter

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class TvCollectionDetailAdapterAccessViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
