/*
 * Moves stored offline rows over to the download engine, as a Completable whose work runs on
 * subscription. First, each row whose engine playback URL points to an existing file takes that
 * URL as its path. Then each row the engine has no item for is handled by status: a completed row
 * keeps a path found on disk, a stopped row stays, and any other row is stopped and queued again.
 */
package tv.vhx.util.download.manager

import android.os.Environment
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

internal object DLManagerNewDownloaderMigration: Function<List<OfflineVideo>, CompletableSource> {
    override fun apply(videosToMigrate: List<OfflineVideo>): CompletableSource {
        return Completable.fromAction {
            // Store the playback path of every video whose local file exists
            videosToMigrate.forEach { video ->
                val localPath = DLManager.contentManager.getPlaybackURL(video.id.toString())
                // The URL is turned into a file path before the existence check; a null URL or a
                // missing file leaves the stored path as it is.
                if (localPath != null && File(DLManagerNewDownloaderMigrationFilePath(localPath)).exists()) {
                    offlineContentApi.updateDownloadPath(video.id, localPath)
                }
            }

            // Video objects without a matching DownloadItem
            videosToMigrate
                .filter { DLManager.contentManager.findItem(it.id.toString()) == null }
                .forEach { video ->
                    when (video.status) {
                        DownloadStatus.COMPLETED -> {
                            val localPath = video.path
                            if (localPath != null) {
                                // The stored path is tried first, then with every directory name
                                // swapped each way, e.g. ".../Movies/a.mp4" also tries
                                // ".../Download/a.mp4"; the first existing one is kept.
                                val validPath = listOf(
                                    localPath,
                                    localPath.replace(Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS),
                                    localPath.replace(Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_MOVIES)
                                ).firstOrNull { File(it).exists() }

                                // With no existing candidate, the row keeps its old path.
                                if (validPath != null) offlineContentApi.updateDownloadPath(video.id, validPath)
                            }
                        }
                        DownloadStatus.STOPPED -> {} // stopped downloads are left as they are
                        else -> {
                            // Each stop and re-queue is subscribed on its own, outside this
                            // Completable's completion; its errors only reach the debug log.
                            DLManager.asyncStop(video.id, false)
                                .andThen(DLManager.enqueueInternal(video.id))
                                .subscribeBy(
                                    onError = DLManagerNewDownloaderMigrationVideoError
                                )
                        }
                    }
                }
        }
    }
}
