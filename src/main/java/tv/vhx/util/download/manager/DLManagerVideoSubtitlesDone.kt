/*
 * Logs a successful subtitle download for a video.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerVideoSubtitlesDone: () -> Unit {
    override fun invoke() {
        DLManager.debugLog("[SUBTITLE] - Download SUCCESS")
    }
}
