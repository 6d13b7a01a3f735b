/*
 * Each listener copies a switch's new state into the app's preferences. They return true, which
 * lets androidx keep the new state. Only the Wi-Fi sync switch also does something else: it tells
 * the download manager.
 */
package tv.vhx.settings

import androidx.preference.Preference
import tv.vhx.VHXApplication
import tv.vhx.util.download.manager.DLManager

// The switches that only store their new value in the app's preferences.

object HideContinueWatchingChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // Only a Boolean true turns the setting on; false, null or any other object turns it off.
        VHXApplication.preferences.hideContinueWatching = newValue == true
        return true
    }
}

object SyncOverWifiChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        VHXApplication.preferences.isToSyncOverWifiOnly = newValue == true
        // Called after the new value is stored, so the download manager reads the new value.
        DLManager.notifyConnectionOrSettingsChanged()
        return true
    }
}

object AutoplayChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        VHXApplication.preferences.autoplay = newValue == true
        return true
    }
}

object ContinuousPlaybackChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        VHXApplication.preferences.continuousPlayback = newValue == true
        return true
    }
}

object BackgroundAudioChangeListener : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        VHXApplication.preferences.backgroundAudio = newValue == true
        return true
    }
}
