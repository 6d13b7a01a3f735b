package tv.vhx.video

import android.content.Context
import android.content.DialogInterface

/**
 * The subtitle dialog closed: the player goes back to fullscreen (the dialog brought the system bars back).
 */
internal class VideoDetailFragmentSubtitleDialogDismiss(
    private val selectedTrackPosition: Int,
    private val selectTrack: (Int) -> Unit,
    private val textList: List<String>,
    private val videoId: Long,
    private val context: Context,
    private val listener: VideoDetailFragmentControlsListener
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Every dismissal, including one after a selection, goes back to fullscreen, but only if
        // the fragment is in fullscreen.
        if (listener.fragment.isFullscreen) {
            listener.fragment.vhxFullscreenBehavior.enterFullscreen()
        }
    }
}
