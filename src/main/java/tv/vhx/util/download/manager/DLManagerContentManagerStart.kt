/*
 * As a Callable, registers a state listener on the download engine, starts the engine with the
 * given started listener, then returns that same engine.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.ContentManager
import java.util.concurrent.Callable

internal class DLManagerContentManagerStart internal constructor(
    private val startedListener: ContentManager.OnStartedListener,
    private val contentManager: ContentManager
): Callable<ContentManager> {
    override fun call(): ContentManager {
        // Added before start, so the listener is already in place when the engine begins.
        contentManager.addDownloadStateListener(VimeoDownloadStateListener(DLManager.DLManagerProvider()))
        contentManager.start(startedListener)
        return contentManager
    }
}
