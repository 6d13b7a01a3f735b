package tv.vhx.video.playback

import com.valrebex.player.core.Subtitle

/**
 * Equality and hashing use trackID alone, so two tracks with the same ID but different URIs or
 * timecodes count as one entry in a set or as one map key.
 */
data class TrackInfo(
    val trackID: Long = 0,
    val trackURI: String? = null,
    val adURI: String? = null,
    val initialTimecode: Long = 0,
    val quality: String? = null,
    val mimeType: String? = null,
    val subtitles: List<Subtitle> = mutableListOf(),
    val trackTitle: String? = null,
    val trackDescription: String? = null,
    val trackDuration: Long = 0,
    val trackThumbnailURL: String? = null,
    val trackAccentColor: String? = null,
    val parentName: String = "",
    val contentType: String = "video",
    val isLiveStream: Boolean = false
) {

    // Tracks are considered equal when they share the same ID
    override fun equals(other: Any?): Boolean {
        return other is TrackInfo && other.trackID == trackID
    }

    // Hashed on the ID alone, as equals compares
    override fun hashCode(): Int {
        return trackID.hashCode()
    }
}
