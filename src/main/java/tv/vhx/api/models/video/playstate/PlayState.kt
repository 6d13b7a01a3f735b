/*
 * Stores one play position per video in Room's play_states table, keyed by video id, and derives
 * from it how much of the video was watched.
 */
package tv.vhx.api.models.video.playstate

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * Where the customer stopped watching a video: [timeCode] of [duration] seconds.
 */
@Entity(tableName = "play_states")
data class PlayState(
    @PrimaryKey @ColumnInfo(name = "video_id") @SerializedName("videoId") var videoId: Long = 0,
    @SerializedName("timecode") var timeCode: Long = 0,
    @SerializedName("duration") var duration: Long = 0,
    @SerializedName("completed") var completed: Boolean = false,
    @SerializedName("timestamp") var timestamp: Long = 0
)

/**
 * A completed state gives 100. Otherwise the result is timeCode times 100 divided by duration,
 * clamped to 0–100: 90 of 120 gives 75, and 150 of 120 gives 100. A zero duration gives 0.
 */
val PlayState.percentageViewed: Int
    get() = if (completed) 100 else if (duration > 0) (timeCode * 100 / duration).toInt().coerceIn(0, 100) else 0

/**
 * The property's getter already takes the JVM name getPercentageViewed with this same signature,
 * so this function needs a different name to compile.
 */
@JvmName("percentageViewedOf")
fun PlayState.getPercentageViewed(): Int = percentageViewed
