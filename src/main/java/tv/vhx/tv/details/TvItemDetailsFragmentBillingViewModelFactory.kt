/*
 * Supplies the hosting activity's default ViewModel factory on demand, so billing view models are
 * created at activity level.
 */
package tv.vhx.tv.details

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class TvItemDetailsFragmentBillingViewModelFactory(private val fragment: Fragment) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
