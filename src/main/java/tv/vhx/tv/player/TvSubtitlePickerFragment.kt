/*
 * Lists the track names from the arguments plus a final Off entry as one check set, where each
 * action's id is its index. A click reports that index to the selected listener, with names.size
 * meaning Off, and then finishes the guided step. The dismiss listener runs on destroy, whether or
 * not a track was picked. Both listeners are plain fields, not saved, so a recreated fragment has
 * none until they are set again.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import tv.vhx.R

/**
 * The captions picker of the TV player: the video's text tracks (and Off), the current one checked.
 */
class TvSubtitlePickerFragment : GuidedStepSupportFragment() {

    private var subtitleSelectedListener: ((Int) -> Unit)? = null
    private var onDismissListener: (() -> Unit)? = null

    fun setSubtitleSelectedListener(listener: (Int) -> Unit) {
        subtitleSelectedListener = listener
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?) =
        GuidanceStylist.Guidance(getString(R.string.tv_player_subtitles_title_text), null, null, null)

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // A missing or negative index means Off. With two names and current -1, Off sits at index
        // 2 and is the checked entry.
        val current = arguments?.getInt("current_text_track_index", -1) ?: -1
        val names = arguments?.getStringArrayList("text_track_array").orEmpty()
        (names + getString(R.string.tv_player_subtitles_off_text)).forEachIndexed { index, name ->
            actions.add(
                GuidedAction.Builder(context).id(index.toLong()).title(name)
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).checked(index == current || index == names.size && current < 0).build()
            )
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        subtitleSelectedListener?.invoke(action.id.toInt())
        finishGuidedStepSupportFragments()
    }

    override fun onDestroy() {
        super.onDestroy()
        onDismissListener?.invoke()
    }
}
