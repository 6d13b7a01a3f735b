/*
 * Clears the video's hand-over mark so a later queue pass can hand it on again, then passes the
 * error to the manager.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal class DLManagerFetchFileAndDownloadError internal constructor(private val offlineVideo: OfflineVideo): (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManagerPrepareNextHandOver.handingOver.remove(offlineVideo.id)
        DLManager.handleExceptions(offlineVideo.id, error)
    }
}
