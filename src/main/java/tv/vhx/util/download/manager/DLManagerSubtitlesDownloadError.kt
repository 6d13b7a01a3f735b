/*
 * Logs a failed subtitle download together with its error.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerSubtitlesDownloadError: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[SUBTITLE] - Download FAILED", error)
    }
}
