/*
 * Once the engine reports it has started, publishes that engine to the manager's started publisher
 * for its subscribers.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.ContentManager

internal class DLManagerContentManagerStartedListener internal constructor(private val contentManager: ContentManager): ContentManager.OnStartedListener {
    override fun onStarted() {
        DLManager.contentManagerStartedPublisher.onNext(contentManager)
    }
}
