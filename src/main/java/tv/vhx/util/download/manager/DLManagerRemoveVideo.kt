/*
 * Deletes the files of each of a video's stored subtitles, in both formats where a path is
 * present, then removes the video from the offline store.
 */
package tv.vhx.util.download.manager

import java.io.File
import java.util.concurrent.Callable

internal class DLManagerRemoveVideo internal constructor(private val videoId: Long): Callable<Unit> {
    override fun call() {
        // Forget the video and its subtitles, with their files
        offlineContentApi.subtitles(videoId).blockingGet().forEach { subtitle ->
            listOfNotNull(subtitle.vttPath, subtitle.srtPath).forEach { File(it).delete() }
        }
        offlineContentApi.remove(videoId)
    }
}
