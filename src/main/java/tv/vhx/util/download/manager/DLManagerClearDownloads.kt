package tv.vhx.util.download.manager

internal object DLManagerClearDownloads: Runnable {
    /**
     * Blocks the calling thread until every offline video has been read.
     */
    override fun run() {
        // Remove every download with its files; the rows go with the offline content
        offlineContentApi.allVideos.blockingGet().forEach { offlineVideo ->
            DLManager.removeDownloadFiles(offlineVideo)
            // Each notification is cancelled under the video's id as text.
            DLManager.downloadNotificationManager.cancelNotification(offlineVideo.id.toString())
        }
        // Files left in the download folder are deleted as well; if there is no folder, nothing
        // happens.
        DLManager.downloadDir?.listFiles()?.forEach { it.delete() }
    }
}
