/*
 * Hosts the settings list in a child fragment and keeps its account rows in step with the sign-in
 * state. The child is added once in onViewCreated and found again by its container id whenever it
 * is needed. The attach listener hands every attaching SettingsFragment the callback that routes
 * sign-out to the home activity. updateAccount runs on resume, when the tab is shown again and on
 * authentication changes; it refreshes the header and sets the sign-out row's visibility.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.settings.ProfileHeaderPreference
import tv.vhx.settings.SettingsFragment

/**
 * The Profile tab: the customer's account and the app's settings ([SettingsFragment]), signing in from its header
 * and out from its last row.
 */
class ProfileFragment : BaseFragment() {

    /**
     * Looked up each time rather than held, so it always refers to the instance the child fragment
     * manager currently holds.
     */
    private val settingsFragment: SettingsFragment?
        get() = childFragmentManager.findFragmentById(R.id.profile_settings_container) as? SettingsFragment

    private val settingsActionCallback: (SettingsFragment.SettingsPreferenceAction) -> Unit = { action ->
        when (action) {
            SettingsFragment.SettingsPreferenceAction.SIGN_OUT -> homeActivity?.signOutPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the callback on each SettingsFragment as it attaches, so a recreated instance gets
        // it too, not just the one added below.
        childFragmentManager.addFragmentOnAttachListener { _, fragment ->
            (fragment as? SettingsFragment)?.settingsPreferencesActionCallback = settingsActionCallback
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_profile, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The child is added only when none exists, so a recreated view does not get a second
        // copy. commitNow makes it findable at once, before onResume calls updateAccount.
        if (settingsFragment == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.profile_settings_container, SettingsFragment())
                .commitNow()
        }
    }

    override fun onResume() {
        super.onResume()
        updateAccount(VHXApplication.preferences.isLoggedIn)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateAccount(VHXApplication.preferences.isLoggedIn)
        }
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        updateAccount(isAuthenticated)
    }

    override fun onTabBarHeightChanged() {
        // Skipped while the child has no view yet.
        settingsFragment?.takeIf { it.view != null }?.updateBottomPadding()
    }

    /** The header shows the account (or a sign-in button); signing out is offered only when signed in. */
    private fun updateAccount(isAuthenticated: Boolean) {
        settingsFragment?.run {
            // A preference missing for either key is skipped.
            findPreference<ProfileHeaderPreference>("profile_header")?.refreshUserInfo()
            findPreference<Preference>("sign_out")?.isVisible = isAuthenticated
        }
    }
}
