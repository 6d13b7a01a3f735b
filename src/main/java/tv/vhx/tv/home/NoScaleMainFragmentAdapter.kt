package tv.vhx.tv.home

import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment

/**
 * A page adapter of a [BrowseSupportFragment] that does not scale the page when the headers show,
 * and tells the host the page is ready as soon as its view exists.
 */
class NoScaleMainFragmentAdapter(fragment: Fragment) : BrowseSupportFragment.MainFragmentAdapter<Fragment>(fragment) {

    init {
        isScalingEnabled = false
        fragment.viewLifecycleOwnerLiveData.observe(fragment) { owner ->
            if (owner != null) {
                fragmentHost?.notifyViewCreated(this)
                fragmentHost?.notifyDataReady(this)
            }
        }
    }
}
