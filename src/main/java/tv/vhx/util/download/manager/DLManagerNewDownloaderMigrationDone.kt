/*
 * After the migration completes, starts a pass of the download queue.
 */
package tv.vhx.util.download.manager

internal object DLManagerNewDownloaderMigrationDone: () -> Unit {
    override fun invoke() {
        DLManager.prepareNextVideoToDownload()
    }
}
