/*
 * Supplies the hosting activity's default ViewModel factory on demand, so view models are created
 * the activity's way rather than the fragment's.
 */
package tv.vhx.tv.details

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class TvItemDetailsFragmentAccessViewModelFactory(private val fragment: Fragment) : Function0<ViewModelProvider.Factory> {
    /**
     * requireActivity throws if the fragment is not attached, so this may only be invoked while
     * attached.
     */
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
