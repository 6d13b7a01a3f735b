/*
 * Logs, through the manager's debug log, an error raised while a download's state was being
 * updated.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerUpdateDownloadStateError: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] - Error while updating download state", error)
    }
}
