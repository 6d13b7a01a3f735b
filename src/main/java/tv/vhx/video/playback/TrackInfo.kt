package tv.vhx.video.playback

import com.valrebex.player.core.Subtitle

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

    // parentName and contentType are not part of the hash
    override fun hashCode(): Int {
        var result = trackID.hashCode()
        result = 31 * result + (trackURI?.hashCode() ?: 0)
        result = 31 * result + (adURI?.hashCode() ?: 0)
        result = 31 * result + initialTimecode.hashCode()
        result = 31 * result + (quality?.hashCode() ?: 0)
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + subtitles.hashCode()
        result = 31 * result + (trackTitle?.hashCode() ?: 0)
        result = 31 * result + (trackDescription?.hashCode() ?: 0)
        result = 31 * result + trackDuration.hashCode()
        result = 31 * result + (trackThumbnailURL?.hashCode() ?: 0)
        result = 31 * result + (trackAccentColor?.hashCode() ?: 0)
        result = 31 * result + isLiveStream.hashCode()
        return result
    }
}
