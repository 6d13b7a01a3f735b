/*
 * Carries a video's subtitle tracks, read by Gson from subtitles; empty by default.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.video.subtitle.Subtitle

data class VideoTracks (
    @SerializedName("subtitles")
    var subtitles: List<Subtitle> = emptyList()
)
