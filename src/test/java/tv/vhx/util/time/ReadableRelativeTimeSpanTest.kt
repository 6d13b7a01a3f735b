package tv.vhx.util.time

import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.util.DateUtils
import tv.vhx.util.time.ReadableRelativeTimeSpan.TimeSpanUnit

class ReadableRelativeTimeSpanTest {

    @Test
    fun spanIsInTheLargestUnitItFillsAndNeverBelowTheOneAskedFor() {
        // 30 s is below the unit asked for, so it rounds up to 1 minute.
        assertEquals("1 minute", ReadableRelativeTimeSpan.fromMilliseconds(TimeUnit.SECONDS.toMillis(30), TimeSpanUnit.MINUTES))
        assertEquals("45 minutes", ReadableRelativeTimeSpan.fromMilliseconds(TimeUnit.MINUTES.toMillis(45), TimeSpanUnit.MINUTES))
        // 119 minutes gives 1 hour: the count is cut down in the largest unit, not rounded.
        assertEquals("1 hour", ReadableRelativeTimeSpan.fromMilliseconds(TimeUnit.MINUTES.toMillis(119), TimeSpanUnit.MINUTES))
        // 80 h is 3 days and 8 h, shown as 3 days.
        assertEquals("3 days", ReadableRelativeTimeSpan.fromMilliseconds(TimeUnit.HOURS.toMillis(80), TimeSpanUnit.MINUTES))
        assertEquals("30 seconds", ReadableRelativeTimeSpan.fromMilliseconds(TimeUnit.SECONDS.toMillis(30), TimeSpanUnit.SECONDS))
    }

    @Test
    fun dateIsShownWithOrWithoutItsTime() {
        // Locale and time zone are JVM-wide, so they are restored in finally for later tests.
        val (locale, timeZone) = Locale.getDefault() to TimeZone.getDefault()
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // 1577934245000 ms is 2020-01-02 03:04:05 UTC.
            val date = java.util.Date(1577934245000L)
            assertEquals("Jan 2, 2020", DateUtils.getFormattedDateTime(date, false))
            val withTime = DateUtils.getFormattedDateTime(date, true)
            // Only the date and "3:04" are checked. The rest of the time text is left open.
            assertTrue(withTime, withTime.startsWith("Jan 2, 2020") && withTime.contains("3:04"))
        } finally {
            Locale.setDefault(locale)
            TimeZone.setDefault(timeZone)
        }
    }
}
