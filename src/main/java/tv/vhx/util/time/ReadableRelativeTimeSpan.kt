package tv.vhx.util.time

import kotlin.math.max

/**
 * A time span in words ("3 days", "1 hour"), in the largest unit it fills, and never in a unit
 * smaller than the one asked for.
 */
object ReadableRelativeTimeSpan {

    enum class TimeSpanUnit(val milliseconds: Long, val singular: String, val plural: String) {
        SECONDS(1000L, "second", "seconds"),
        MINUTES(60 * 1000L, "minute", "minutes"),
        HOURS(60 * 60 * 1000L, "hour", "hours"),
        DAYS(24 * 60 * 60 * 1000L, "day", "days")
    }

    fun fromMilliseconds(milliseconds: Long, smallestUnit: TimeSpanUnit): String {
        val unit = TimeSpanUnit.values().last { it == smallestUnit || (it > smallestUnit && milliseconds >= it.milliseconds) }
        val count = max(1L, milliseconds / unit.milliseconds)
        return "$count ${if (count == 1L) unit.singular else unit.plural}"
    }
}
