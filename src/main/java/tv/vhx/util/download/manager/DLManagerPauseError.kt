/*
 * Logs a failure to pause a download to the download manager's debug log.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerPauseError: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] - Error while pausing download", error)
    }
}
