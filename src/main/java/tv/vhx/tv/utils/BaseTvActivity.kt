/*
 * Hosts an Android TV screen whose main fragment is supplied by a subclass. onCreate applies the
 * TV theme, records the login state, inflates the layout, shows a QA server banner when needed and
 * then commits the content fragment. The content fragment is found again by its tag, so a
 * recreated activity that already holds one neither re-adds it nor pushes the gate again. Unless
 * the welcome gate is disabled, a roadblock fragment is stacked over all visible fragments for
 * users who are neither browsing nor logged in.
 */
package tv.vhx.tv.utils

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.stackTag
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

/**
 * [BaseTvActivity] is the base Activity used for displaying VHX content on Android TV
 */
abstract class BaseTvActivity : AppCompatActivity() {

    companion object {
        private const val CONTENT_FRAGMENT_TAG = "BaseTvActivity.ContentFragment"
        private const val ERROR_FRAGMENT_TAG = "BaseTvActivity.ErrorFragment"
    }

    /**
     * Looked up in the fragment manager on every access rather than cached, so it returns the
     * fragment restored after recreation, or null before commitContentFragment has added one.
     */
    val contentFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag(CONTENT_FRAGMENT_TAG)

    /**
     * Creates the fragment shown as the main content of this activity.
     */
    abstract fun instantiateContentFragment(): Fragment

    private var isAuthenticated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(ThemeManager.getTvBrowseThemeBasedOnLuminosity())
        isAuthenticated = VHXApplication.preferences.isLoggedIn()

        setContentView(getLayoutContentId())

        // The layout from getLayoutContentId is expected to contain serverInfo, and the base URL
        // is filled into the tv_qa_server_info format string.
        if (VHXApplication.isUsingQaServer()) {
            findViewById<AppCompatTextView>(R.id.serverInfo).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.serverInfo).text =
                String.format(getString(R.string.tv_qa_server_info), VHXApplication.preferences.getBaseUrl())
        }

        commitContentFragment()

        // With the gate disabled, browsing is switched on so later isBrowsingEnabled checks pass.
        if (Branded.disableWelcomeGate) VHXApplication.preferences.setBrowsingEnabled(true)
    }

    /**
     * Does nothing when a fragment already has the content tag. Any leftover error fragment is
     * removed in the same transaction that adds the content.
     */
    private fun commitContentFragment() {
        if (contentFragment == null) {

            supportFragmentManager.beginTransaction().apply {
                supportFragmentManager.findFragmentByTag(ERROR_FRAGMENT_TAG)?.let {
                    remove(it)
                }

                add(R.id.container, instantiateContentFragment(), CONTENT_FRAGMENT_TAG)
                setReorderingAllowed(true)
                // commitNow applies the add synchronously, so the content fragment is already in
                // supportFragmentManager.fragments when the gate transaction hides the visible
                // fragments.
                commitNow()
            }

            if (Branded.disableWelcomeGate) return

            launchSubscriptionGateIfNeeded()
        }
    }

    private fun launchSubscriptionGateIfNeeded() {
        // The gate appears only when both checks fail: a logged-in user, or one with browsing
        // enabled, sees no gate.
        if (!VHXApplication.preferences.isBrowsingEnabled() && !VHXApplication.preferences.isLoggedIn()) {
            val roadblockFragment = RoadblockGateFragment()

            val transaction = supportFragmentManager.beginTransaction()

            // Every fragment that is not already hidden, including the content fragment, is hidden
            // so only the gate shows. Because the transaction is on the back stack, popping it
            // reverses both the hides and the add.
            supportFragmentManager.fragments
                .filterNot { it.isHidden }
                .forEach { transaction.hide(it) }

            transaction.add(R.id.gate_container, roadblockFragment, roadblockFragment.stackTag)
            transaction.addToBackStack(roadblockFragment.stackTag)
            transaction.setReorderingAllowed(true)

            transaction.commit()
        }
    }

    /**
     * Restart the activity after sign out
     */
    fun signOut() {
        // Sign-out runs first so its state change is in place before the restart.
        VHXApplication.signOut()
        VHXApplication.restart(this)
    }

    /**
     * Refreshes the stored authentication state
     */
    fun updatePermission() {
        isAuthenticated = VHXApplication.preferences.isLoggedIn()
    }

    /**
     * The layout to use for this activity. Override to provide your own
     */
    open fun getLayoutContentId(): Int {
        return R.layout.activity_tv_base
    }
}
