/*
 * Handles a failed activation as a plain (Throwable) -> Unit callback. It ends the fragment's
 * loading state, then shows a full-screen dialog whose OK button sends the activity back.
 */
package tv.vhx.ui.subscription.stepviews.signin

import tv.vhx.R
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.download.ConnectivityHelper

internal class TvSignInOptionsStepFragmentActivationError(
        private val fragment: TvSignInOptionsStepFragment
): (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        fragment.hideLoading()
        // The error itself is never inspected; only connectivity picks the message: a connection
        // issue when the network is reachable, otherwise no connection.
        val dialogContentRes = if (ConnectivityHelper.hasNetworkAccess) {
            R.string.general_errors_connection_issue_message_error
        } else {
            R.string.general_no_connection_error
        }

        fragment.parentFragmentManager.let { manager ->
            TvFullScreenDialog()
                .setTitle(dialogContentRes)
                .setNegativeButton(R.string.general_ok_button) {
                    // The activity is null once the fragment is detached, so OK then does nothing.
                    fragment.activity?.onBackPressed()
                }
                .show(manager)
        }
    }
}
