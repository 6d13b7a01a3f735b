/*
 * Called when checking the content URL fails, so the content is taken to be unreachable.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.extension.debugLog

internal class DLManagerContentUnreachable internal constructor(
    private val videoId: Long,
    private val throwable: Throwable
): (Throwable) -> Unit {
    // The content cannot be reached: wait for a connection
    override fun invoke(error: Throwable) {
        // Both the download's error and the check's error go to the debug log.
        DLManager.debugLog("[ERROR] - Download of $videoId failed: $throwable", error)
        // The video waits for a connection instead of being marked failed.
        DLManagerUpdateStatus(videoId, DownloadStatus.WAITING_CONNECTION)
    }
}
