package tv.vhx.tv.player

import android.view.KeyEvent
import android.view.MotionEvent
import androidx.leanback.app.PlaybackSupportFragment

// SCRATCH: compile-only stand-in for the members TvHomeActivity calls; the owner (tv-player) brings in TvPlaybackFragment.kt.
class TvPlaybackFragment : PlaybackSupportFragment() {

    fun onGenericMotionEvent(event: MotionEvent?): Boolean = false

    fun dispatchKeyEvent(event: KeyEvent?): Boolean = false
}
