/*
 * Logs an error of the migration Completable to the download manager's debug log.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerNewDownloaderMigrationError: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] - Error while stopping downloads", error)
    }
}
