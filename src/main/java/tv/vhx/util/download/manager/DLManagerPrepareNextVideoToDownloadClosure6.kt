package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerPrepareNextVideoToDownloadClosure6: (OfflineVideo) -> Unit {
    override fun invoke(video: OfflineVideo) {
        DLManager.fetchFileAndDownload(video)
    }
}
