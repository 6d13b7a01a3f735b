package tv.vhx.api.analytics.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A platform event kept until the analytics collector has it.
 */
@Entity(tableName = "analytics_platform_events")
data class AnalyticsPlatformEvent(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var json: String = ""
)
