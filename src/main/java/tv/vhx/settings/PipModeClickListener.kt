package tv.vhx.settings

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import tv.vhx.VHXApplication

/**
 * Whether a playing video goes on in picture-in-picture when the customer leaves the app.
 */
class PipModeClickListener(private val preference: SwitchPreferenceCompat) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(clicked: Preference): Boolean {
        VHXApplication.preferences.isPipModeAllowed = preference.isChecked
        return true
    }
}
