/*
 * Predicate that passes an offline video only when it has finished downloading and carries DRM.
 */
package tv.vhx.video

import io.reactivex.functions.Predicate
import tv.vhx.api.models.video.OfflineVideo

internal object VideoDetailFragmentLoadVideoDisposableClosure1x1 : Predicate<OfflineVideo> {
	override fun test(it: OfflineVideo): Boolean =
			it.isCompleted && it.hasDrm()
}
