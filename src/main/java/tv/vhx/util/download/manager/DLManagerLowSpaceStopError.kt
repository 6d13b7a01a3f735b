/*
 * Logs a failure while stopping downloads for low space to the debug log.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerLowSpaceStopError: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] - Error while stopping downloads", error)
    }
}
