package tv.vhx.video

import android.widget.TextView

import tv.vhx.R

/**
 * Class to lazy load the _title text view_.
 */
internal class VHXVideoActionBarTitleLookup(private val actionBar: VHXVideoActionBar) : () -> TextView {

    override fun invoke(): TextView {
        // Searches the action bar's views on every call. Caching is left to the caller.
        return actionBar.findViewById(R.id.video_actionbar_title)
    }
}
