package tv.vhx.util.download.manager

import java.util.concurrent.ConcurrentHashMap
import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerPrepareNextHandOver: (OfflineVideo) -> Unit {
    // The videos on their way to the engine (file fetched, then sent): a pass of the queue meanwhile (the app's
    // resume, an enqueue, a change of connection) still finds them queued, and hands them on no second time
    internal val handingOver: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    override fun invoke(video: OfflineVideo) {
        // add returns false for an id already present, so a second pass stops here.
        if (!handingOver.add(video.id)) return
        // one that the engine already has is only started again
        val inEngine = DLManager.contentManager.findItem(video.id.toString()) != null
        DLManager.fetchFileAndDownload(video)
        // A video new to the engine stays marked until the send, or its error handler, clears it.
        // A video already in the engine is cleared right away.
        if (inEngine) handingOver.remove(video.id)
    }
}
