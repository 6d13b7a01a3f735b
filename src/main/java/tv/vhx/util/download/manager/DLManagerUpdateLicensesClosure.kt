/*
 * RxJava function that returns the given list of offline videos unchanged, typed as an Iterable.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerUpdateLicensesClosure: Function<List<OfflineVideo>, Iterable<OfflineVideo>> {
    override fun apply(offlineVideos: List<OfflineVideo>): Iterable<OfflineVideo> = offlineVideos
}
