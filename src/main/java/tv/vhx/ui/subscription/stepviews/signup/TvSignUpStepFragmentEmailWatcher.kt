package tv.vhx.ui.subscription.stepviews.signup

import android.widget.EditText
import tv.vhx.VHXApplication

/**
 * Keeps the e-mail as the customer types it, for the next time the step shows.
 */
internal class TvSignUpStepFragmentEmailWatcher(private val emailEditText: EditText) : (CharSequence?, Int, Int, Int) -> Unit {
    override fun invoke(text: CharSequence?, start: Int, before: Int, count: Int) {
        // Reads the whole field rather than the changed range, so each keystroke stores the full
        // current text.
        VHXApplication.preferences.subscriptionEmail = emailEditText.text?.toString()
    }
}
