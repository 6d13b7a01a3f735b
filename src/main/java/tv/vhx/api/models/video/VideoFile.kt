/*
 * Room stores each file in video_files, keyed by the API id. videoId has no SerializedName, so
 * Gson leaves it at 0 and code must set it to tie the file to its video.
 */
package tv.vhx.api.models.video

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

/**
 * One file of a video (a quality of it), as the API lists it.
 */
@Entity(tableName = "video_files")
data class VideoFile(
    @PrimaryKey @SerializedName("id") var id: Long = 0,
    var videoId: Long = 0,
    @SerializedName("quality") var quality: String? = null,
    @SerializedName("format") var format: String? = null,
    @SerializedName("method") var method: String? = null,
    @SerializedName("mime_type") var mimeType: String? = null,
    @SerializedName("_links") var links: Links? = null
) {
    /**
     * Yields an empty string when either links or its source is missing.
     */
    val fileUrl: String
        get() = links?.source?.href ?: ""

    data class Links(
        var self: Link? = null,
        var source: Link? = null
    )
}
