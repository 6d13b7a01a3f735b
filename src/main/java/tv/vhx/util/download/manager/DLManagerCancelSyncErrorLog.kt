/*
 * Writes a cancellation error to the download manager's debug log, nothing more.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerCancelSyncErrorLog: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] - Error while cancelling download", error)
    }
}
