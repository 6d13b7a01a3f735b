package tv.vhx.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import tv.vhx.util.Branded

/**
 * Opens the app's page in the store, or on the web when no store app is there.
 */
object RateAppClickListener : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        SettingsFragment.disableMultipleClicks(preference)
        val context = preference.context
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${Branded.appId}")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${Branded.appId}")))
        }
        return true
    }
}
