package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerPrepareNextVideoToDownloadClosure7: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("[ERROR] prepareNextVideoToDownload $error")
    }
}
