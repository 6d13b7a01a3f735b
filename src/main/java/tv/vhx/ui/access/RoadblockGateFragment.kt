/*
 * Fills the shared gate layout for a signed-out customer: a title naming the app, a message, a
 * sign-in button that opens the authentication gate at its sign-in step, and a browse button that
 * turns browsing on in the preferences and closes the gate.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * The welcome gate for a signed-out customer: sign in, or browse the app without an account.
 */
class RoadblockGateFragment : GateFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleView?.text = getString(R.string.gate_roadblock_title_text, Branded.appName)
        showMessage(R.string.gate_roadblock_message_text)
        primaryButton?.show(getString(R.string.gate_sign_in_button)) {
            openGate(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))
        }
        // The roadblock hides the gate's own close control.
        findViewById<View>(R.id.gate_close_button)?.isVisible = false
        secondaryButton?.show(getString(R.string.gate_browse_button)) {
            VHXApplication.preferences.isBrowsingEnabled = true
            close()
        }
    }
}
