/*
 * Gives the offline content store's count of running downloads.
 */
package tv.vhx.util.download.manager

import java.util.concurrent.Callable

internal object DLManagerPrepareNextRunningCount: Callable<Int> {
    override fun call(): Int = offlineContentApi.countRunningDownloads()
}
