package tv.vhx.util.download.manager

import io.reactivex.functions.Action
import tv.vhx.api.models.video.DownloadStatus

internal class DLManagerMarkPaused internal constructor(private val videoId: Long): Action {
    /**
     * Only the status is written. The stored byte counts stay as they were.
     */
    override fun run() {
        // 4 is the stored status code of a paused download
        offlineContentApi.updateDownloadStatus(videoId, DownloadStatus.PAUSED.code)
    }
}
