/*
 * Error callback: the Throwable it receives is passed, with a failure message, to DLManager's
 * debug log.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerOnResumeClosure2: (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        DLManager.debugLog("Failed while updating licenses", error)
    }
}
