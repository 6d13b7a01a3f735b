package tv.vhx.sharedpreferences

import android.content.Context

/**
 * What the app has told Segment, kept in its own shared preferences.
 */
class SegmentPreferences(context: Context) {

    companion object {
        private const val NAME = "segment"
        private const val HAS_SENT_SEGMENT_IDENTIFY = "hasSentSegmentIdentify"
    }

    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    var hasSentSegmentIdentify: Boolean
        get() = preferences.getBoolean(HAS_SENT_SEGMENT_IDENTIFY, false)
        set(value) = preferences.edit().putBoolean(HAS_SENT_SEGMENT_IDENTIFY, value).apply()
}
