package tv.vhx.ui.subscription.stepviews.signup

import android.view.View

/**
 * Proxy that implements [View.OnClickListener] that makes it easier to call its single method
 */
internal class TvSignUpStepFragmentClickListener(private val function: (View) -> Unit) : View.OnClickListener {
    /**
     * Passes the clicked view unchanged to the wrapped function.
     */
    override fun onClick(view: View) = function(view)
}
