/*
 * Logs a failure to start the download engine to the debug log; no retry follows here.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerContentManagerStartError: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] - Error while starting the download engine", error)
    }
}
