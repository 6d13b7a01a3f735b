package tv.vhx.ui.subscription.stepviews.signup

import android.view.View

/**
 * The focused continue button stands [margin] apart from the terms above it.
 */
internal class TvSignUpStepFragmentContinueFocus(
    private val fragment: TvSignUpStepFragment,
    private val margin: Float
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // On focus, the terms move up by margin pixels. When focus is lost, they return to zero
        // offset.
        fragment.textViewTermsAndPrivacy?.translationY = if (hasFocus) -margin else 0F
    }
}
