package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal class DLManagerFetchFileAndDownloadClosure internal constructor(private val offlineVideo: OfflineVideo): (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManagerPrepareNextVideoToDownloadClosure6.handingOver.remove(offlineVideo.id)
        DLManager.handleExceptions(offlineVideo.id, error)
    }
}
