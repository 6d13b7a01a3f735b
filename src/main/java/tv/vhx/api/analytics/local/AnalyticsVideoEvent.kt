package tv.vhx.api.analytics.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A video event kept until the analytics collector has it.
 */
@Entity(tableName = "analytics_video_events")
data class AnalyticsVideoEvent(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var json: String = ""
)
