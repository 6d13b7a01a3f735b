/*
 * Supplies the hosting activity's ViewModelStore, so view models resolved through it are shared at
 * activity scope.
 */
package tv.vhx.tv.details

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class TvItemDetailsFragmentAccessViewModelStore(private val fragment: Fragment) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
