/*
 * Opens a dialog whose text field is prefilled with the stored user name. OK trims the text, sends
 * it through the legacy API call, and passes the same trimmed name to the fragment's callback.
 */
package tv.vhx.settings

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient

/**
 * Asks for a new display name and sends it to the API (PUT /settings); [SettingsFragment.updateNameCallback] takes the answer.
 */
class DisplayNameClickListener(private val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Without a context the click is reported as not handled.
        val context = fragment.context ?: return false
        @Suppress("DEPRECATION")
        val input = EditText(context).apply {
            setText(VHXApplication.preferences.userName)
            setSingleLine()
        }

        AlertDialog.Builder(context)
            .setTitle(R.string.settings_dialog_display_name_title_text)
            .setView(input)
            .setPositiveButton(R.string.general_ok_button) { _, _ ->
                val name = input.text.toString().trim()
                // The call is enqueued to run asynchronously. The callback is built with the name
                // that was sent.
                RestClient.legacyApiServices()
                    .updateUserDisplayName(mapOf("name" to name))
                    .enqueue(fragment.updateNameCallback(name))
            }
            .setNegativeButton(R.string.general_cancel_button, null)
            .show()
        // Returning true marks the click as handled.
        return true
    }
}
