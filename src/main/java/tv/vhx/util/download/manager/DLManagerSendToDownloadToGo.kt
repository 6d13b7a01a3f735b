/*
 * Hands one offline video to the download library. It removes any item already there for the
 * video, fetches the file URL for the chosen quality, marks the video as starting and creates and
 * loads the new item. It then stores the video and starts its subtitles. Any exception goes to the
 * manager's handler, and in every case the video leaves the hand-over set.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Action
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.debugLog

internal class DLManagerSendToDownloadToGo internal constructor(private val offlineVideo: OfflineVideo): Action {
    override fun run() {
        try {
            val id = offlineVideo.id.toString()
            // The item created below uses the same id, so it replaces any earlier item.
            DLManager.contentManager.findItem(id)?.let { item ->
                DLManager.contentManager.removeItem(item.itemId)
            }

            // Blocks this thread until the file lookup answers; an error here skips every later
            // step and goes to the handler.
            val fileUrl = productApiClient.video(offlineVideo.id).file(offlineVideo.qualitySelfUrl).blockingGet().fileUrl

            DLManager.debugLog("Sending to DownloadToGo: $fileUrl")
            AnalyticsClient.sendEvent(PlatformEventType.VIDEO_DOWNLOAD_STARTED, videoId = offlineVideo.id)

            offlineVideo.status = DownloadStatus.STARTING
            offlineVideo.downloadId = -1

            DLManager.contentManager.createItem(id, fileUrl).loadMetadata()

            offlineContentApi.update(offlineVideo)

            DLManager.downloadSubtitles(offlineVideo.id)
        } catch (e: Exception) {
            DLManager.handleExceptions(offlineVideo.id, e)
        } finally {
            // stored as starting, the queue counts it as running
            DLManagerPrepareNextHandOver.handingOver.remove(offlineVideo.id)
        }
    }
}
