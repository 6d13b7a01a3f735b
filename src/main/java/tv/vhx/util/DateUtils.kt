package tv.vhx.util

import java.text.DateFormat
import java.util.Date

object DateUtils {

    /**
     * The date in the device's medium format, with the time in its short format when [withTime].
     */
    fun getFormattedDateTime(date: Date, withTime: Boolean): String =
        if (withTime) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
        else DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)
}
