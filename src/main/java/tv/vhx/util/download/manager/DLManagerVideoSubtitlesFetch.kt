/*
 * Fetches a video's subtitles from the product API and stamps each one with the video's id, so
 * later steps know which video it belongs to.
 */
package tv.vhx.util.download.manager

import io.reactivex.SingleSource
import io.reactivex.functions.Function
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.subtitle.Subtitle

internal object DLManagerVideoSubtitlesFetch: Function<OfflineVideo, SingleSource<out List<Subtitle>>> {
    override fun apply(offlineVideo: OfflineVideo): SingleSource<out List<Subtitle>> =
        productApiClient.video(offlineVideo.id).subtitles()
            .map { subtitles -> subtitles.onEach { it.videoId = offlineVideo.id } }
}
