/*
 * Wraps the Room DAOs for offline videos and subtitles in VimeoOTTLocalStorage.database,
 * expressing download states as DownloadStatus codes. Most reads return Singles subscribed on the
 * io scheduler. The write methods, remove and countRunningDownloads call the DAO on the caller's
 * thread. refresh re-fetches every stored video through VideoApiClient, which stores the fresh
 * copy, and clear empties both tables in the background.
 */
package tv.vhx.api.client

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

/**
 * The videos and subtitles kept for offline viewing, and their downloads' progress.
 */
class OfflineContentApi {

    /**
     * A getter, so the database is looked up on each call; it only has to be open by the first
     * call, not when this class is built.
     */
    private val videos
        get() = VimeoOTTLocalStorage.database.offlineVideos()

    private val subtitles
        get() = VimeoOTTLocalStorage.database.offlineSubtitles()

    val allVideos: Single<List<OfflineVideo>>
        get() = videos.all().subscribeOn(Schedulers.io())

    /**
     * Null rows returned by the DAO are filtered out.
     */
    val queuedSubtitles: Single<List<OfflineSubtitle>>
        get() = subtitles.getQueuedSubtitles().map { it.filterNotNull() }.subscribeOn(Schedulers.io())

    fun get(videoId: Long): Single<OfflineVideo> = videos.get(videoId).subscribeOn(Schedulers.io())

    fun getAsFlowable(videoId: Long): Flowable<OfflineVideo> = videos.getAsFlowable(videoId)

    /**
     * Unlike hasCompleted, passes null instead of a status code to count.
     */
    fun has(videoId: Long): Single<Boolean> = videos.count(videoId, null).map { it > 0 }.subscribeOn(Schedulers.io())

    fun hasCompleted(videoId: Long): Single<Boolean> =
        videos.count(videoId, DownloadStatus.COMPLETED.code).map { it > 0 }.subscribeOn(Schedulers.io())

    fun completedDownloads(): Single<List<OfflineVideo>> = videos.withStatus(DownloadStatus.COMPLETED.code).subscribeOn(Schedulers.io())

    fun notCompletedDownloads(): Single<List<OfflineVideo>> = videos.withoutStatus(DownloadStatus.COMPLETED.code).subscribeOn(Schedulers.io())

    /**
     * No subscribeOn here or in firstQueuedDownload, so the query runs wherever the caller
     * subscribes.
     */
    fun firstWaitingConnectionDownload(): Single<OfflineVideo> = videos.firstWithStatus(DownloadStatus.WAITING_CONNECTION.code)

    fun firstQueuedDownload(): Single<OfflineVideo> = videos.firstWithStatus(DownloadStatus.QUEUED.code)

    /**
     * Runs synchronously on the calling thread; only the STARTING and IN_PROGRESS codes are passed
     * to the count.
     */
    fun countRunningDownloads(): Int = videos.countWithStatus(DownloadStatus.STARTING.code, DownloadStatus.IN_PROGRESS.code)

    fun save(offlineSubtitle: OfflineSubtitle) = subtitles.save(offlineSubtitle)

    fun subtitles(videoId: Long): Single<List<OfflineSubtitle>> = subtitles.getByOfflineVideoId(videoId).subscribeOn(Schedulers.io())

    /**
     * Forgets the video and its subtitles.
     */
    fun remove(videoId: Long) {
        // Blocks on the subtitle query, then deletes each subtitle before the video row, so the
        // subtitles are gone first.
        subtitles.getByOfflineVideoId(videoId).blockingGet().forEach { subtitles.delete(it.id) }
        videos.delete(videoId)
    }

    /**
     * Stores the video's row, whether it is new or not.
     */
    fun update(offlineVideo: OfflineVideo) = videos.save(offlineVideo)

    fun updateDownloadStatus(videoId: Long, statusCode: Int) = videos.updateStatus(videoId, statusCode)

    /**
     * The status and both byte counts are written in one DAO call.
     */
    fun updateDownload(videoId: Long, statusCode: Int, currentBytes: Long, totalBytes: Long) =
        videos.updateDownload(videoId, statusCode, currentBytes, totalBytes)

    fun updateDownloadPath(videoId: Long, path: String) = videos.updatePath(videoId, path)

    /**
     * Fetches again from the API each video kept offline, so that what is stored of them is current.
     */
    fun refresh(): Completable = allVideos.flatMapObservable { Observable.fromIterable(it) }
        .flatMapCompletable { offlineVideo ->
            VimeoOTTApiClient.VideoApiClient(offlineVideo.id).get(VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.COMBINED)
                .ignoreElement()
                .onErrorComplete()
        }

    /**
     * Subscribes at once on io and returns the Disposable; videos are emptied before subtitles.
     */
    fun clear() = Completable.fromAction {
        videos.deleteAll()
        subtitles.deleteAll()
    }.subscribeOn(Schedulers.io()).subscribe()
}
