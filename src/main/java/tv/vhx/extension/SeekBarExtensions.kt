/*
 * Hides or shows a seek bar's thumb through its alpha, and sets split track only where the
 * platform has it.
 */
package tv.vhx.extension

import android.os.Build
import android.widget.AbsSeekBar

fun AbsSeekBar.hideThumb() {
    // mutate() keeps the alpha change off other views sharing the drawable.
    thumb?.mutate()?.alpha = 0
}

fun AbsSeekBar.showThumb() {
    thumb?.mutate()?.alpha = 255
}

fun AbsSeekBar.setAppCompatSplitTrack(splitTrack: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        this.splitTrack = splitTrack
    }
}
