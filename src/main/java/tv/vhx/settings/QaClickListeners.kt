package tv.vhx.settings

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.Branded
import tv.vhx.util.ToastHelper

// The QA category's switches and actions (shown only against the QA server). Branded keeps the switches over restarts.

class DisablePasswordClickListener(private val preference: SwitchPreferenceCompat) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(clicked: Preference): Boolean {
        Branded.disablePassword = preference.isChecked
        return true
    }
}

class SignInOnlyClickListener(private val preference: SwitchPreferenceCompat) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(clicked: Preference): Boolean {
        Branded.disableSignUp = preference.isChecked
        return true
    }
}

class ContactFormOptOutClickListener(private val preference: SwitchPreferenceCompat) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(clicked: Preference): Boolean {
        Branded.zendeskOptOut = preference.isChecked
        return true
    }
}

/** Made for kids turns the analytics tools off; they are set up when the app starts, so it starts again. */
class MadeForKidsClickListener(
    private val preference: SwitchPreferenceCompat,
    private val fragment: SettingsFragment
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(clicked: Preference): Boolean {
        Branded.enableAnalyticsTools = !preference.isChecked
        fragment.activity?.let { VHXApplication.fullRestart(it) }
        return true
    }
}

/** The welcome gate shows to signed-out customers at start: the customer is signed out and the app starts again. */
class WelcomeGateClickListener(
    private val preference: SwitchPreferenceCompat,
    private val fragment: SettingsFragment
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(clicked: Preference): Boolean {
        Branded.disableWelcomeGate = preference.isChecked
        VHXApplication.signOut()
        fragment.activity?.let { VHXApplication.restart(it) }
        return true
    }
}

/** Removes the rentals that have expired now, as the app otherwise does later. */
object ForceTvodExpireClickListener : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        PurchaseManager.deleteExpiredPurchases().subscribe({}, {})
        return true
    }
}

/** Spoils the stored access token, so that the next API call has to renew it. */
object InvalidateTokensClickListener : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        VHXApplication.preferences.accessToken = "invalid"
        return true
    }
}

/** Would copy the push registration token; this build has no push client (Firebase Messaging), so it has none. */
object CopyFirebaseTokenClickListener : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        ToastHelper.showToast(preference.context, R.string.settings_qa_no_push_token_text)
        return true
    }
}
