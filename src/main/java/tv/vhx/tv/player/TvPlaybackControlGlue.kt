/*
 * Builds the controls row with previous and next around the base play/pause, and closed captions
 * as the only secondary action. It routes the clicks on those three, and the Back key, to a
 * Listener. Playback state, text tracks and ad status are read straight from the adapter's player
 * each time. startPlayback sets the title and loads the video through the adapter.
 */
package tv.vhx.tv.player

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.vhx.model.VHXVideoInfo

/**
 * The TV player's transport controls: previous, play/pause, next and closed captions, over a [TvPlayerAdapter].
 */
class TvPlaybackControlGlue(
    frame: FrameLayout,
    private val listener: Listener,
    adapter: TvPlayerAdapter
) : PlaybackTransportControlGlue<TvPlayerAdapter>(frame.context, adapter) {

    /**
     * Receives the control clicks and the Back press.
     */
    interface Listener {
        fun onClosedCaptionsClicked()
        fun onRequestNextVideoClicked()
        fun onRequestPreviousVideoClicked()
        fun onBackPressedFromPlaybackControlPresenter()
    }

    /**
     * Read from the player on each access, never cached.
     */
    val playbackInfo: PlaybackInfo?
        get() = playerAdapter.player.playbackInfo

    val textTracks: List<TextTrack>?
        get() = playerAdapter.player.textTracks

    val isDisplayingAd: Boolean
        get() = playerAdapter.player.isDisplayingAd

    fun startPlayback(videoInfo: VHXVideoInfo, configureBuilder: ((PlaybackInfo.Builder) -> Unit)?) {
        title = videoInfo.name
        // The title is set before the video loads.
        playerAdapter.loadVideo(videoInfo, configureBuilder)
    }

    fun selectTextTrack(index: Int) {
        // An index out of range or a null track list passes null as the selected id.
        playerAdapter.player.selectedTextTrackId = textTracks?.getOrNull(index)?.id
    }

    fun restart() {
        // Seeks to the start first, so play begins from zero.
        seekTo(0)
        play()
    }

    fun rewind() = playerAdapter.rewind()

    fun fastForward() = playerAdapter.fastForward()

    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter) {
        // Previous goes before the base actions and next after them, giving previous, play/pause,
        // next.
        primaryActionsAdapter.add(PlaybackControlsRow.SkipPreviousAction(context))
        super.onCreatePrimaryActions(primaryActionsAdapter)
        primaryActionsAdapter.add(PlaybackControlsRow.SkipNextAction(context))
    }

    override fun onCreateSecondaryActions(secondaryActionsAdapter: ArrayObjectAdapter) {
        // super is not called, so closed captions is the only secondary action.
        secondaryActionsAdapter.add(PlaybackControlsRow.ClosedCaptioningAction(context))
    }

    override fun onActionClicked(action: Action) {
        // The three added actions go to the listener; any other action, such as play/pause, gets
        // the base handling.
        when (action) {
            is PlaybackControlsRow.ClosedCaptioningAction -> listener.onClosedCaptionsClicked()
            is PlaybackControlsRow.SkipNextAction -> listener.onRequestNextVideoClicked()
            is PlaybackControlsRow.SkipPreviousAction -> listener.onRequestPreviousVideoClicked()
            else -> super.onActionClicked(action)
        }
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        // Keys other than Back get the base handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKey(v, keyCode, event)
        }
        // Back is consumed on both down and up, but the listener is called once, on up.
        if (event.action == KeyEvent.ACTION_UP) {
            listener.onBackPressedFromPlaybackControlPresenter()
        }
        return true
    }
}
