/*
 * Gives the focus to the given view whenever it is run as a Runnable.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.view.View

internal class TvSignUpStepFragmentRequestFocus(private val view: View) : Runnable {
    override fun run() {
        view.requestFocus()
    }
}
