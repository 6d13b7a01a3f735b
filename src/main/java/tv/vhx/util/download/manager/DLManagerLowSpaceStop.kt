package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerLowSpaceStop: (List<OfflineVideo>) -> Unit {
    // No space left: stop every download that has not completed
    override fun invoke(offlineVideos: List<OfflineVideo>) {
        // Calls DLManager.stop for every video in list order, whatever its status. An empty list
        // stops nothing.
        offlineVideos.forEach { DLManager.stop(it.id) }
    }
}
