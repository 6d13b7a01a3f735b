/*
 * Transition set that slides views out toward the bottom while fading them out, both together over
 * 300 ms.
 */
package tv.vhx.video

import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionSet
import android.view.Gravity

/**
 * Slides the mini bar away.
 */
class DismissVideoDetailTransition : TransitionSet() {
    init {
        ordering = ORDERING_TOGETHER
        addTransition(Slide(Gravity.BOTTOM))
        addTransition(Fade(Fade.OUT))
        duration = 300
    }
}
