package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerNewDownloaderMigrationClosure1x1x4x2: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] - Error while migrating download", error)
    }
}
