package tv.vhx.video

import android.content.Context
import android.content.DialogInterface

/**
 * A tap on a row of the subtitle dialog: selects that subtitle when it is not the current one, and closes.
 */
internal class VideoDetailFragmentSubtitleDialogClick(
    private val selectedTrackPosition: Int,
    private val selectTrack: (Int) -> Unit,
    private val textList: List<String>,
    private val videoId: Long,
    private val context: Context,
    private val listener: VideoDetailFragmentControlsListener
) : (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        // Tapping the current row only closes the dialog; rows outside textList are ignored, so
        // selectTrack only gets valid positions.
        if (which != selectedTrackPosition && which in textList.indices) {
            selectTrack(which)
        }
        dialog.dismiss()
    }
}
