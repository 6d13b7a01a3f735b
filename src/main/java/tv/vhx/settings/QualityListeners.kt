/*
 * Saves the quality and failure choices made in list preferences and feeds those preferences their
 * current values. Each list value is an enum constant's name: the providers return that name and
 * the listeners turn it back into the constant, so a stored quality round-trips unchanged.
 */
package tv.vhx.settings

import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video

// The list preferences' choices (enum names as their values) and where their current values come from.

class DownloadQualitySelectedListener(
    private val preference: CustomListPreference,
    private val fragment: SettingsFragment
) : CustomListPreference.ItemSelectedListener {
    override fun onItemSelected(value: String) {
        // valueOf throws IllegalArgumentException for a value that names no constant.
        VHXApplication.preferences.downloadQuality = Video.DownloadQuality.valueOf(value)
        // The summary becomes the label paired with the preference's current value.
        preference.summary = preference.entry
        // The fragment then updates its quality settings to the new choice.
        fragment.updateQualities()
    }
}

class StreamQualitySelectedListener(
    private val preference: CustomListPreference,
    private val fragment: SettingsFragment
) : CustomListPreference.ItemSelectedListener {
    override fun onItemSelected(value: String) {
        VHXApplication.preferences.streamQuality = Video.StreamQuality.valueOf(value)
        preference.summary = preference.entry
        fragment.updateQualities()
    }
}

class FailSubscriptionSelectedListener(private val preference: CustomListPreference) : CustomListPreference.ItemSelectedListener {
    override fun onItemSelected(value: String) {
        // Kept as the raw string, with no enum check.
        VHXApplication.preferences.failSubscription = value
        preference.summary = preference.entry
    }
}

object DownloadQualityValueProvider : () -> String? {
    override fun invoke(): String = VHXApplication.preferences.downloadQuality.name
}

object StreamQualityValueProvider : () -> String? {
    override fun invoke(): String = VHXApplication.preferences.streamQuality.name
}

object FailSubscriptionValueProvider : () -> String? {
    /**
     * May be null when nothing has been chosen yet.
     */
    override fun invoke(): String? = VHXApplication.preferences.failSubscription
}
