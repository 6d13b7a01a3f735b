package tv.vhx.video

import android.view.View

/**
 * Runnable class used with the [ViewPropertyAnimator] to animate in a view
 */
internal class VHXVideoActionBarFadeStart(
        private val targetAlpha: Float,
        private val view: View,
        private val visibility: Int
) : Runnable {

    /**
     * Method to run on _UI Thread_. If the _target alpha_ is _1.0f_ set the visibility to _VISIBLE_.
     */
    override fun run() {
        // Exact comparison: any other target leaves the visibility untouched, so a fading-out view
        // stays shown while it fades.
        if (targetAlpha == 1.0f) {
            view.visibility = View.VISIBLE
        }
    }
}
