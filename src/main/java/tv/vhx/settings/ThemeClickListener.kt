package tv.vhx.settings

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import tv.vhx.VHXApplication

/**
 * The theme switch, which turns on the theme that is not the branding's default; the screen is drawn again in it.
 */
class ThemeClickListener(
    private val preference: SwitchPreferenceCompat,
    private val lightThemeDefault: Boolean,
    private val fragment: SettingsFragment
) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(clicked: Preference): Boolean {
        VHXApplication.preferences.useLightTheme = if (lightThemeDefault) !preference.isChecked else preference.isChecked
        fragment.activity?.recreate()
        return true
    }
}
