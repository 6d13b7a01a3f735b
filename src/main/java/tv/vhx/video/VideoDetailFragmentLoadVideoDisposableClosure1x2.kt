/*
 * Rx function that maps each offline video to the Single returned by updateLicense, which is built
 * with the given context, so it can be used in a flatMap-style step.
 */
package tv.vhx.video

import android.content.Context
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.updateLicense

internal class VideoDetailFragmentLoadVideoDisposableClosure1x2(
		private val context: Context
) : Function<OfflineVideo, SingleSource<out OfflineVideo>> {
	override fun apply(it: OfflineVideo): SingleSource<out OfflineVideo> =
			it.updateLicense(context)
}
