package tv.vhx.video

import android.view.View

/**
 * Runnable class used to set the _visibility_ of a view.
 */
internal class VHXVideoActionBarFadeEnd(
        private val targetAlpha: Float,
        private val view: View,
        private val visibility: Int): Runnable {

    /**
     * Method to run on _UI Thread_. Sets the view's visibility to the given _visibility_.
     */
    override fun run() {
        // Applied as given, whatever value the caller passed, once this runs.
        view.visibility = visibility
    }
}
