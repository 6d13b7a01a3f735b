/*
 * Gson-mapped embedded resources of a video: subtitles, files and play state, each defaulting to
 * an empty list or a fresh PlayState when missing.
 */
package tv.vhx.api.models.video

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.Subtitle

@Keep
data class VideoEmbedded(
    @SerializedName("subtitles") var subtitles: List<Subtitle> = listOf(),
    @SerializedName("files") var files: List<VideoFile> = listOf(),
    @SerializedName("play_state") var playState: PlayState = PlayState()
)
