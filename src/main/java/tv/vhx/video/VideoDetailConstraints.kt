/*
 * Switches the video detail container between four layouts by building constraint sets. The
 * container's constraints at construction are cloned once as the base. Each applyConstraints call
 * starts from a fresh copy of that base, so one state's changes never carry into the next. Only
 * the differences for each state are set before the result is applied.
 */
package tv.vhx.video

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Transition
import tv.vhx.R

/**
 * The video detail screen's layouts: the player fills the screen (FULL_SCREEN); the player over the video's
 * details (EXPANDED, [modalWidth] wide when shown as a modal); a mini bar under the metadata search (COLLAPSED);
 * the metadata search alone (DISMISSED).
 */
class VideoDetailConstraints(private val container: ConstraintLayout, private val modalWidth: Int) {

    enum class State {
        FULL_SCREEN,
        EXPANDED,
        COLLAPSED,
        DISMISSED
    }

    var state: State = State.EXPANDED
        private set

    /**
     * Captured at construction, so the container must already hold its children and their
     * constraints at that point.
     */
    private val base = ConstraintSet().apply { clone(container) }

    fun applyConstraints(state: State, transition: Transition? = null) {
        this.state = state
        val set = ConstraintSet().apply { clone(base) }
        val player = R.id.video_player_container
        val info = R.id.video_info_container
        val collapsed = R.id.collapsed_info_container
        val search = R.id.container_metadata_search
        val seekBar = R.id.outer_seek_bar

        when (state) {
            State.FULL_SCREEN -> {
                // Full screen pins the player's bottom to the parent and clears its dimension
                // ratio. With a match-constraint height, the player then stretches over the whole
                // container.
                set.connect(player, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.constrainHeight(player, ConstraintSet.MATCH_CONSTRAINT)
                set.setDimensionRatio(player, null)
                set.setVisibility(player, View.VISIBLE)
                set.setVisibility(info, View.GONE)
                set.setVisibility(seekBar, View.GONE)
                set.setVisibility(collapsed, View.GONE)
                set.setVisibility(search, View.GONE)
            }
            State.EXPANDED -> {
                // A positive modalWidth narrows the player and the details to that width; zero or
                // less keeps the base widths.
                if (modalWidth > 0) {
                    set.constrainWidth(player, modalWidth)
                    set.constrainWidth(info, modalWidth)
                }
                set.setVisibility(player, View.VISIBLE)
                set.setVisibility(info, View.VISIBLE)
                set.setVisibility(collapsed, View.GONE)
                set.setVisibility(search, View.GONE)
            }
            State.COLLAPSED -> {
                set.setVisibility(player, View.GONE)
                set.setVisibility(info, View.GONE)
                set.setVisibility(seekBar, View.GONE)
                set.setVisibility(collapsed, View.VISIBLE)
                set.setVisibility(search, View.VISIBLE)
            }
            State.DISMISSED -> {
                set.setVisibility(player, View.GONE)
                set.setVisibility(info, View.GONE)
                set.setVisibility(seekBar, View.GONE)
                set.setVisibility(collapsed, View.GONE)
                set.setVisibility(search, View.VISIBLE)
                // With the mini bar gone, the search's bottom is pinned to the parent so that it
                // reaches the bottom of the container.
                set.connect(search, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
        }
        set.applyTo(container)
    }
}
