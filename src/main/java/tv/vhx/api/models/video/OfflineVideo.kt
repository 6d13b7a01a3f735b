package tv.vhx.api.models.video

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A video kept for offline viewing: its download's [status] and progress, and what the lists show of it.
 */
@Entity(tableName = "offline_videos")
data class OfflineVideo(
    @PrimaryKey var id: Long = 0,
    var status: DownloadStatus = DownloadStatus.QUEUED,
    var path: String? = null,
    var downloadId: Long = 0,
    var qualitySelfUrl: String = "",
    var currentBytes: Long = 0,
    var totalBytes: Long = 0,
    var videoTitle: String? = null,
    var thumbnailUrl: String? = null,
    var parentName: String? = null,
    var drmLicenseUrl: String? = null
) {
    val isCompleted: Boolean
        get() = status == DownloadStatus.COMPLETED

    fun hasDrm(): Boolean = drmLicenseUrl != null
}

val OfflineVideo.progress: Int
    get() = if (totalBytes > 0) (currentBytes * 100 / totalBytes).toInt() else 0
