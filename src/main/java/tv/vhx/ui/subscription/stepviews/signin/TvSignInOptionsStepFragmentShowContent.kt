/*
 * Runnable that makes the given content view visible when run, usually posted.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.view.View
import android.view.ViewGroup

internal class TvSignInOptionsStepFragmentShowContent(private val contentView: ViewGroup) : Runnable {
    override fun run() {
        contentView.visibility = View.VISIBLE
    }
}
