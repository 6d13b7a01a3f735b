/*
 * Logs an error of a queue pass with only the error's text, without its stack trace.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerPrepareNextError: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] prepareNextVideoToDownload $error")
    }
}
