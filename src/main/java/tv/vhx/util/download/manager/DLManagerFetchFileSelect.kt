/*
 * Chooses the file a video is downloaded from and copies its link, title, thumbnail and parent
 * name onto an offline row.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Function
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video

internal class DLManagerFetchFileSelect internal constructor(private val offlineVideo: OfflineVideo): Function<Video, OfflineVideo> {
    override fun apply(video: Video): OfflineVideo {
        // The adaptive (HLS) file, whose tracks the engine chooses from, else any file of the video
        val files = video.embedded?.files.orEmpty()
        // An m3u8 file wins, else the first file; with no files the mapping fails with
        // FileNotFoundException.
        val file = files.firstOrNull { it.format == "m3u8" } ?: files.firstOrNull()
            ?: throw Exceptions.FileNotFoundException()
        // The constructor's row is changed in place and returned.
        return offlineVideo.apply {
            // A chosen file without a self link also fails the mapping, before any field of the
            // row changes.
            qualitySelfUrl = file.links?.self?.href ?: throw Exceptions.FileNotFoundException()
            videoTitle = video.name
            thumbnailUrl = video.listThumbnailOrBlank
            parentName = video.metadata?.parentName
        }
    }
}
