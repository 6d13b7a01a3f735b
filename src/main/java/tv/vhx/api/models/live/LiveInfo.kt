package tv.vhx.api.models.live

import android.content.Intent
import android.provider.CalendarContract
import com.valrebex.player.vhx.model.VHXVideoInfo
import java.text.DateFormat
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video

/**
 * The state of a live video, in words, and when it is scheduled.
 */
class LiveInfo(val status: VHXVideoInfo.LiveStatus, val scheduledAt: Date?) {

    val description: String
        get() = when (status) {
            VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED -> VHXApplication.getString(R.string.live_info_started_text)
            VHXVideoInfo.LiveStatus.ENDED -> VHXApplication.getString(R.string.live_info_ended_text)
            VHXVideoInfo.LiveStatus.PENDING -> scheduledAt?.let {
                VHXApplication.context.getString(R.string.live_info_scheduled_text, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it))
            } ?: VHXApplication.getString(R.string.live_info_pending_text)
        }

    /**
     * An event for the calendar app at the scheduled time.
     */
    fun createCalendarIntent(title: String, description: String): Intent = Intent(Intent.ACTION_INSERT)
        .setData(CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.Events.TITLE, title)
        .putExtra(CalendarContract.Events.DESCRIPTION, description)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, scheduledAt?.time ?: System.currentTimeMillis())
}

/**
 * The live state of a live video; null for any other video.
 */
val Video.liveInfo: LiveInfo?
    get() = if (isLiveStream) LiveInfo(VHXVideoInfo.LiveStatus.fromString(liveStatus), scheduledAt) else null

@JvmName("liveInfoOf")
fun Video.getLiveInfo(): LiveInfo? = liveInfo
