package tv.vhx.settings

import androidx.preference.Preference

/**
 * Enables the [preference] again after a tap disabled it for a moment.
 */
class DisableMultipleClicksRunnable(private val preference: Preference) : Runnable {
    override fun run() {
        preference.isEnabled = true
    }
}
