package tv.vhx.video

import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionSet

/**
 * Brings the player back from the mini bar (or, [wasDismissed], from nothing); [end] runs once it is done.
 */
class ExpandVideoDetailTransition(wasDismissed: Boolean, private val end: (Transition) -> Unit) : TransitionSet() {
    init {
        ordering = ORDERING_TOGETHER
        addTransition(if (wasDismissed) Fade(Fade.IN) else ChangeBounds())
        addTransition(Fade())
        duration = 300
        addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                end(transition)
            }
        })
    }
}
