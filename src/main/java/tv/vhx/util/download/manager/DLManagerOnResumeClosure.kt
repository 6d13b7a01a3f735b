/*
 * Stateless no-argument callback whose only action is a license-update success debug log.
 */
package tv.vhx.util.download.manager

import tv.vhx.extension.debugLog

internal object DLManagerOnResumeClosure: () -> Unit {
    override fun invoke() {
        DLManager.debugLog("Licenses successfully updated")
    }
}
