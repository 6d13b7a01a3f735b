/*
 * Logs a successful subtitle download at the end of a retry.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerRetrySubtitlesDone: () -> Unit {
    override fun invoke() {
        DLManager.debugLog("[SUBTITLE] - Download SUCCESS")
    }
}
