package tv.vhx.api.models.video

import android.content.Context
import io.reactivex.Single

/**
 * The download with its offline licence up to date. Downloads here carry no DRM ([OfflineVideo.drmLicenseUrl]
 * is never set), so there is no licence to renew and the download is returned as it is.
 */
@Suppress("UNUSED_PARAMETER")
fun OfflineVideo.updateLicense(context: Context): Single<OfflineVideo> = Single.just(this)
