/*
 * Transition set that animates bounds and fades together over 300 ms, then calls the given
 * callback once it ends.
 */
package tv.vhx.video

import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionSet

/**
 * Shrinks the player into the mini bar; [end] runs once it is done.
 */
class CollapseVideoDetailTransition(private val end: (Transition) -> Unit) : TransitionSet() {
    init {
        ordering = ORDERING_TOGETHER
        addTransition(ChangeBounds())
        addTransition(Fade())
        duration = 300
        addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                // The listener is registered on the set itself, so it fires when both animations
                // have finished, not once per child.
                end(transition)
            }
        })
    }
}
