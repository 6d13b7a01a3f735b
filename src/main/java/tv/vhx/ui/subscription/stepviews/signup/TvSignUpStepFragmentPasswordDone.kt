package tv.vhx.ui.subscription.stepviews.signup

import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import tv.vhx.extension.hideKeyboard

/**
 * The password's "done": the keyboard goes away and the continue button takes the focus.
 */
internal class TvSignUpStepFragmentPasswordDone(
    private val passwordEditText: EditText,
    private val fragment: TvSignUpStepFragment
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        passwordEditText.hideKeyboard()
        // If the continue button is gone, no focus moves.
        fragment.continueButton?.requestFocus()
        // Returning true consumes every editor action, so the system's default handling never
        // runs.
        return true
    }
}
