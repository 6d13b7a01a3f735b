package tv.vhx.video.playback

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import com.valrebex.player.core.FullscreenBehavior
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Fullscreen for the phone app's player: turns the owner activity to landscape and hides the system bars, and
 * back to portrait with the theme's bars on exit. With [preventExitOnLandscapeRotation], exiting leaves the
 * orientation to the user instead of forcing portrait.
 */
class VHXFullscreenBehavior(private val preventExitOnLandscapeRotation: Boolean) : FullscreenBehavior() {

    var ownerActivity: Activity? = null

    companion object {
        @JvmStatic
        fun getSystemUiFullscreenFlags(activity: Activity): Int {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun enterFullscreen() {
        ownerActivity?.let { activity ->
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            activity.window?.decorView?.systemUiVisibility = getSystemUiFullscreenFlags(activity)
        }
        super.enterFullscreen()
    }

    override fun exitFullscreen() {
        ownerActivity?.let { activity ->
            activity.requestedOrientation = if (preventExitOnLandscapeRotation) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            activity.window?.decorView?.systemUiVisibility =
                ThemeManager.getThemeStatusBarFlags(activity) or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        super.exitFullscreen()
    }
}
