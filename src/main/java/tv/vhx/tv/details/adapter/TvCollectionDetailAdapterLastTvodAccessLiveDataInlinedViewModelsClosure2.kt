package tv.vhx.tv.details.adapter

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class TvCollectionDetailAdapterLastTvodAccessLiveDataInlinedViewModelsClosure2(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
