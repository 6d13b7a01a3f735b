/*
 * Hands out the host activity's default ViewModel factory each time it is invoked.
 */
package tv.vhx.video

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class VideoDetailFragmentActivityViewModelFactory(
		private val fragment: Fragment
) : () -> ViewModelProvider.Factory {

	/**
	 * requireActivity throws if the fragment is not attached to an activity.
	 */
	override fun invoke(): ViewModelProvider.Factory =
			fragment.requireActivity().defaultViewModelProviderFactory

}
