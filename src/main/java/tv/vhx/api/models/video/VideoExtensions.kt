/*
 * Extension properties deriving display text, live-stream checks and a comments URL from a Video,
 * using string resources and preferences from VHXApplication.
 */
package tv.vhx.api.models.video

import com.valrebex.player.vhx.model.VHXVideoInfo

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication

val Video.parentName: String
    get() = metadata?.parentName ?: ""

val Video.contentType: String
    get() = metadata?.contentType ?: "video"

/**
 * True only for a live stream whose status, as parsed by VHXVideoInfo.LiveStatus.fromString, is
 * anything other than ENDED.
 */
val Video.isLiveOrPending: Boolean
    get() {
        val liveState = liveStatus
        return isLiveStream && (
                VHXVideoInfo.LiveStatus.fromString(liveState) != VHXVideoInfo.LiveStatus.ENDED
        )
    }

/**
 * Clock-style text: 3725 seconds gives hours 1, minutes 62 % 60 = 2, seconds 5, so "01:02:05"; 125
 * seconds has no hours and gives "02:05".
 */
val Video.formattedDuration: String
    get() {
        val hours = TimeUnit.SECONDS.toHours(duration.seconds)
        val minutes = TimeUnit.SECONDS.toMinutes(duration.seconds) % 60
        val seconds = duration.seconds % 60
        val string = StringBuilder()

        if (hours > 0) {
            string.append(String.format("%02d:", hours))
        }

        string.append(String.format("%02d", minutes))
        string.append(String.format(":%02d", seconds))

        return string.toString()
    }

/**
 * Unit-suffixed text: 3725 seconds gives 1 with the hours suffix, then 2 with the minutes suffix;
 * seconds appear only under an hour with no whole minutes, so 45 seconds gives 45 with the seconds
 * suffix.
 */
val Video.formattedDurationSuffixed: String
    get() {
        val minutes = TimeUnit.SECONDS.toMinutes(duration.seconds) % 60
        val hours = TimeUnit.SECONDS.toHours(duration.seconds)
        val seconds = duration.seconds % 60 % 60
        val string = StringBuilder()

        if (hours >= 1) {
            string.append(hours)
            string.append(VHXApplication.getString(R.string.general_time_duration_display_hours_format))
        }

        if (minutes > 0) {
            string.append(minutes)
            string.append(VHXApplication.getString(R.string.general_time_duration_display_minutes_format))
        } else if (hours < 1 && seconds > 0) {
            string.append(seconds)
            string.append(VHXApplication.res.getString(R.string.general_time_duration_display_seconds_format))
        }

        return string.toString()
    }

val Video.isLiveAndPending: Boolean
    get() = isLiveStream && liveStatus == LiveStatus.PENDING

/**
 * Unlike isLiveOrPending, compares the raw status strings, so a started stream returns false.
 */
fun Video.isLiveAndPendingOrEnded(): Boolean {
    return isLiveStream && (
            liveStatus == LiveStatus.PENDING || liveStatus == LiveStatus.ENDED
    )
}

/**
 * Built from the stored base URL, for example base plus "/videos/42" for id 42.
 */
val Video.urlForComments: String
    get() = VHXApplication.preferences.baseUrl + "/videos/" + id
