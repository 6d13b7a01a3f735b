/*
 * Logs a failure to fetch a video's file, naming the video by the id of the given row.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Consumer
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.extension.debugLog

internal class DLManagerFetchFileError internal constructor(private val offlineVideo: OfflineVideo): Consumer<Throwable> {
    override fun accept(error: Throwable) {
        DLManager.debugLog("[ERROR] - Error while fetching the file of video ${offlineVideo.id}", error)
    }
}
