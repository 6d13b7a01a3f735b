/*
 * Returns the host activity's ViewModelStore, so view models stored there live at activity scope.
 */
package tv.vhx.video

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class VideoDetailFragmentActivityViewModelStore(
		private val fragment: Fragment
) : () -> ViewModelStore {

	override fun invoke(): ViewModelStore =
			fragment.requireActivity().viewModelStore

}
