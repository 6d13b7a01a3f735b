/*
 * Logs, through the manager's debug log, an error raised while a download was being started.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerProviderDownloadStartedError: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] - Error while starting download", error)
    }
}
