package tv.vhx.tv.home.settings.preferences

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import tv.vhx.R

/**
 * A line of a settings screen: the setting's name and, for a switch, its state.
 */
class TvSettingsPreferenceView(context: Context) : LinearLayout(context) {

    init {
        orientation = HORIZONTAL
        isFocusable = true
        isFocusableInTouchMode = true
        LayoutInflater.from(context).inflate(R.layout.view_tv_settings_preference, this, true)
    }
}
