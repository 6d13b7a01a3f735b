/*
 * Hands any error it receives to the bundle's debugLog under the tag ERROR and does not rethrow
 * it.
 */
package tv.vhx.ui

import android.os.Bundle

import tv.vhx.extension.debugLog

internal class ItemOptionsDialogLoadErrorLogger(
    private val bundle: Bundle
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        bundle.debugLog("ERROR", error)
    }
}
