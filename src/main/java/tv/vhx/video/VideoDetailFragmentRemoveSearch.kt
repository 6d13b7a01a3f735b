/*
 * Removes the metadata search child fragment, if one is present, with a fast fade-out exit
 * animation.
 */
package tv.vhx.video

import tv.vhx.R

internal class VideoDetailFragmentRemoveSearch(
		private val detailFragment: VideoDetailFragment
) : () -> Unit {

	override fun invoke() {
		// The fragment is found by its tag; when none is found, nothing happens.
		val fragment = detailFragment.childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")
		if (fragment != null) {
			// Only the exit animation is set; the enter and pop animations are 0, which means
			// none.
			detailFragment.childFragmentManager.beginTransaction()
					.setCustomAnimations(0, R.anim.fade_out_fast, 0, 0)
					.remove(fragment)
					.setReorderingAllowed(true)
					.commit()
		}
	}

}
