/*
 * Called with the response code after the content URL answered; any code counts, so the download
 * itself is treated as the failure.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.DownloadStatus

internal class DLManagerContentReachable internal constructor(
    private val videoId: Long,
    private val throwable: Throwable
): (Int) -> Unit {
    // The content is reachable, so the download itself failed
    override fun invoke(responseCode: Int) {
        // The video's status becomes failed.
        DLManagerUpdateStatus(videoId, DownloadStatus.FAILED)
        // The download's own error, not the response code, goes to analytics.
        AnalyticsClient.logException(throwable)
    }
}
