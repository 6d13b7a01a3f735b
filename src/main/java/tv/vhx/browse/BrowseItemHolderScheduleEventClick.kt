/*
 * Adds a scheduled live video to a calendar. After the Device.isMobile click pause, it formats a
 * description from the app name and the video page link. It then starts the calendar intent that
 * LiveInfo builds.
 */
package tv.vhx.browse

import android.view.View
import tv.vhx.R
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.video.Video
import tv.vhx.util.Branded
import tv.vhx.util.Device

class BrowseItemHolderScheduleEventClick(
    private val clickedView: View,
    private val delayMillis: Long,
    private val item: Video,
    private val liveInfo: LiveInfo
): View.OnClickListener {

    override fun onClick(view: View) {
        if (Device.isMobile) {
            clickedView.isClickable = false
            clickedView.postDelayed({
                clickedView.isClickable = true
            }, delayMillis)
        }

        // A missing page link or video name becomes an empty string rather than failing.
        val description = clickedView.context.getString(
            R.string.general_live_calendar_event_description_text, Branded.appName, item.links.videoPage?.href ?: ""
        )
        clickedView.context.startActivity(liveInfo.createCalendarIntent(item.name ?: "", description))
    }
}
