/*
 * Stores a subtitle for offline playback in the offline_subtitles Room table. It tracks a separate
 * download status for the VTT and SRT files. Stored paths are exposed only once the matching
 * status is STATUS_DOWNLOADED, and completion and the player conversion are both judged from those
 * paths. Rows are created from an online subtitle by the companion factory with both statuses
 * queued.
 */
package tv.vhx.api.models.video.subtitle

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "offline_subtitles")
data class OfflineSubtitle(
    @PrimaryKey override var id: Long = -1,
    @ColumnInfo(name = "offlineVideoId") override var videoId: Long = -1,
    override var label: String? = null,
    override var language: String? = null,
    override var languageCode: String? = null,
    override var kind: String? = null,
    @Embedded(prefix = "_links") override var links: SubtitleLinks? = null
) : ISubtitle {

    var vttDownloadStatus = STATUS_QUEUED
    var srtDownloadStatus = STATUS_QUEUED

    /**
     * Reads as null until srtDownloadStatus is STATUS_DOWNLOADED, even if a path was already
     * stored.
     */
    var srtPath: String? = null
        get() = if (srtDownloadStatus == STATUS_DOWNLOADED) field else null
        set(path) {
            field = path
        }

    var vttPath: String? = null
        get() = if (vttDownloadStatus == STATUS_DOWNLOADED) field else null
        set(vttPath) {
            field = vttPath
        }

    /**
     * One downloaded format is enough to count as complete.
     */
    val completed: Boolean
        get() = vttPath != null || srtPath != null

    val isVttQueued: Boolean
        get() = vttDownloadStatus == STATUS_QUEUED

    val isSrtQueued: Boolean
        get() = srtDownloadStatus == STATUS_QUEUED

    // Uses the local file paths instead of the remote links
    override fun toSubtitle(): com.valrebex.player.core.Subtitle {
        return com.valrebex.player.core.Subtitle(label, srtPath, vttPath).apply {
            languageCode = this@OfflineSubtitle.languageCode ?: this@OfflineSubtitle.language
        }
    }

    companion object {
        const val STATUS_QUEUED = 0
        const val STATUS_DOWNLOADING = 1
        const val STATUS_DOWNLOADED = 2

        fun fromSubtitle(subtitle: Subtitle): OfflineSubtitle {

            // The Int hash is widened before abs, so Int.MIN_VALUE (-2147483648) yields 2147483648
            // instead of staying negative; the source id is not reused.
            var id = Math.abs(subtitle.hashCode().toLong())

            return OfflineSubtitle(id,
                    subtitle.videoId,
                    subtitle.label,
                    subtitle.language,
                    subtitle.languageCode,
                    subtitle.kind,
                    subtitle.links
            )
        }
    }

}
