package tv.vhx.video

import android.content.Context
import com.valrebex.player.core.TextTrack
import tv.vhx.VHXApplication

/**
 * Selects the subtitle at [position] of the dialog (0 = off) and keeps it for the video.
 */
internal class VideoDetailFragmentSelectSubtitle(
    private val textTracks: List<TextTrack>,
    private val textList: List<String>,
    private val videoId: Long,
    private val context: Context,
    private val listener: VideoDetailFragmentControlsListener
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        // Row 0 is "off", so row n maps to track n-1; rows out of range give null, which turns
        // subtitles off and is stored.
        val trackId = textTracks.getOrNull(position - 1)?.id
        listener.fragment.player?.selectedTextTrackId = trackId
        VHXApplication.preferences.setTextTrackId(videoId, trackId)
    }
}
