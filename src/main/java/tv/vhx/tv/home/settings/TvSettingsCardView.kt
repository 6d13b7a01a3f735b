package tv.vhx.tv.home.settings

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import tv.vhx.R

/**
 * A settings card: its title, and an icon for a switch's state.
 */
class TvSettingsCardView(context: Context) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        isFocusable = true
        isFocusableInTouchMode = true
        LayoutInflater.from(context).inflate(R.layout.view_tv_settings_card, this, true)
    }
}
