/*
 * RxJava function that maps each offline video to the Single from its updateLicense call, using
 * the context given at construction.
 */
package tv.vhx.util.download.manager

import android.content.Context
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.updateLicense

internal class DLManagerUpdateLicensesClosure2 internal constructor(private val context: Context): Function<OfflineVideo, SingleSource<out OfflineVideo>> {
    override fun apply(offlineVideo: OfflineVideo): SingleSource<out OfflineVideo> = offlineVideo.updateLicense(context)
}
