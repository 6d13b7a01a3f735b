/*
 * Coordinates offline video downloads through the Kaltura DTG ContentManager, together with
 * subtitle downloads, license updates, download status bookkeeping in the offline content store,
 * and toasts and notifications. Steps that change the download queue are subscribed on a
 * single-thread scheduler, so they run one at a time in submission order; lookups and subtitle
 * work run on the Rx io scheduler. Long-lived subscriptions are added to one CompositeDisposable,
 * which onTerminate clears. onCreate may run only once, since a second call throws. Both onCreate
 * and onResume try to start the next queued video, and onResume also starts the ContentManager and
 * refreshes licenses of completed downloads.
 */
package tv.vhx.util.download.manager

import android.app.DownloadManager
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.kaltura.dtg.ContentManager
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import com.kaltura.dtg.Utils
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Executors
import javax.net.ssl.SSLException
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.extension.debugLog
import tv.vhx.extension.score
import tv.vhx.util.download.ConnectivityHelper

/**
 * Maximum number of downloads that may simultaneously occur.
 */
const val MAX_SIMULTANEOUS_DOWNLOADS = 1

object DLManager {

    /**
     * Gates every toast from this manager; while false, toast() shows nothing and the rest of
     * error handling is unchanged.
     */
    var isToastAllowed = false

    /**
     * Set by onCreate to reject a second call; nothing here resets it, including onTerminate.
     */
    private var started = false
    // Single threaded executor backing the download scheduler
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Because the executor has one thread, every chain subscribed on this scheduler, and
     * clearDownloads, runs strictly one after another.
     */
    internal val downloadScheduler = Schedulers.from(ioExecutor)
    /**
     * Cleared rather than disposed by onTerminate, so later subscriptions can still be added to
     * it.
     */
    internal val compositeDisposable = CompositeDisposable()
    internal val downloadNotificationManager = DownloadNotificationManager()

    /**
     * Runs on first access to DLManager; observeForever must be called on the main thread, so that
     * first access has to happen there.
     */
    init {
        ConnectivityHelper.init()
        // Observe the downloads allowed state
        ConnectivityHelper.connectionTypeLiveData.observeForever(DLManagerConnectionObserver)
    }

    /**
     * Emits the ContentManager once it has started; as a PublishSubject it does not replay, so
     * only waiters already subscribed receive the value.
     */
    internal val contentManagerStartedPublisher = PublishSubject.create<ContentManager>()
    private var dtgDatabase: SQLiteDatabase? = null
    /**
     * Computed at most once; a null result means getDtgDatabase never opens anything and
     * segmentProgress returns null.
     */
    private val dtgDatabasePath: String? by lazy(DLManagerDtgDatabasePath)

    val DOWNLOAD_DIRECTORY: String get() = Environment.DIRECTORY_DOWNLOADS
    val TEMP_DOWNLOAD_DIRECTORY: String get() = Environment.DIRECTORY_MOVIES

    /**
     * Null when external storage is unavailable; otherwise the directory is created if missing.
     */
    internal val tempDownloadDir: File?
        get() = VHXApplication.context.getExternalFilesDir(TEMP_DOWNLOAD_DIRECTORY)?.apply { mkdirs() }

    /**
     * Subtitle files are written here; it is null under the same conditions as tempDownloadDir.
     */
    val downloadDir: File?
        get() = VHXApplication.context.getExternalFilesDir(DOWNLOAD_DIRECTORY)?.apply { mkdirs() }

    /**
     * With the Wi-Fi-only preference on, a metered cellular connection is refused; otherwise any
     * connection is allowed.
     */
    internal val hasAllowedConnection get() = when {
        VHXApplication.preferences.isToSyncOverWifiOnly -> ConnectivityHelper.isWifiOrNetworkNotMetered
        else -> ConnectivityHelper.hasNetworkAccess
    }

    // Waits for the ContentManager to be started when it isn't yet
    internal val contentManager: ContentManager
        get() = ContentManager.getInstance(VHXApplication.context).takeIf { it.isStarted }
            ?: contentManagerStartedPublisher.blockingFirst()

    /**
     * Reopens the connection when it was never opened or has been closed, so callers get an open
     * handle, or null when there is no path.
     */
    private fun getDtgDatabase(): SQLiteDatabase? {
        if (dtgDatabase == null || dtgDatabase?.isOpen == false) {
            dtgDatabase = dtgDatabasePath?.let { SQLiteDatabase.openDatabase(it, null, SQLiteDatabase.OPEN_READWRITE)
            }
        }
        return dtgDatabase
    }

    /**
     * Starting runs on the io scheduler; once isStarted is true, later calls do nothing.
     */
    private fun initContentManager() {
        val contentManager = ContentManager.getInstance(VHXApplication.context)
        if (!contentManager.isStarted) {
            val startedListener = DLManagerContentManagerStartedListener(contentManager)
            Single.fromCallable(DLManagerContentManagerStart(startedListener, contentManager))
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = DLManagerContentManagerStartError)
                .addTo(compositeDisposable)
        }
    }

    /**
     * Reading contentManager here blocks the calling thread until the engine has started. A video
     * unknown to the engine is first fetched and then handed over; one the engine already holds is
     * only resumed with startDownload.
     */
    internal fun fetchFileAndDownload(offlineVideo: OfflineVideo) {
        // look for the offline video in the DTG engine
        val dtgItem = contentManager.findItem(offlineVideo.id.toString())
        if (dtgItem == null) {
            // As soon as fetch URL is completed, send it to download engine
            fetchFile(offlineVideo).andThen(sendToDownload(offlineVideo))
                .subscribeBy(onError = DLManagerFetchFileAndDownloadError(offlineVideo))
                .addTo(compositeDisposable)
        } else {
            // if the video is already saved in the engine just init the download
            dtgItem.startDownload()
        }
    }

    /**
     * Errors continue downstream after the doOnError side effect, so sendToDownload is skipped
     * whenever the fetch fails.
     */
    private fun fetchFile(offlineVideo: OfflineVideo): Completable =
        // Fetch file to get necessary information about it
        productApiClient.video(offlineVideo.id).get(true)
            .map(DLManagerFetchFileSelect(offlineVideo))
            .flatMapCompletable(DLManagerFetchFileSave(offlineVideo))
            .doOnError(DLManagerFetchFileError(offlineVideo))
            .subscribeOn(downloadScheduler)

    /**
     * If the limit check throws, the chain stops there and neither the status change nor the
     * hand-over happens.
     */
    private fun sendToDownload(offlineVideo: OfflineVideo) =
        // Only send to download if DLManager can accept more downloads at this point in the queue
        checkIfCanSendDownload()
            // update the status to queued so it remains consistent even when is
            // waiting for other downloads to finish
            .andThen(assertVideoStatus(offlineVideo.id, DownloadStatus.QUEUED))
            // send video down to the download engine
            .andThen(sendToDownloadToGo(offlineVideo))
            .subscribeOn(downloadScheduler)

    private fun checkIfCanSendDownload() = Completable.fromAction(DLManagerDownloadLimitCheck)

    private fun sendToDownloadToGo(
        offlineVideo: OfflineVideo
    ) = Completable.fromAction(DLManagerSendToDownloadToGo(offlineVideo))

    /**
     * Each subtitle becomes its own Completable and they run merged; the first error ends the
     * whole chain and reaches the onError handler, skipping the completion handler.
     */
    internal fun downloadSubtitles(videoId: Long) {
        offlineContentApi.get(videoId)
            .subscribeOn(Schedulers.io())
            .flatMap(DLManagerVideoSubtitlesFetch)
            .toObservable()
            .flatMapIterable(DLManagerVideoSubtitlesList)
            .flatMapCompletable(DLManagerVideoSubtitleDownload)
            .subscribeBy(
                onError = DLManagerSubtitlesDownloadError,
                onComplete = DLManagerVideoSubtitlesDone
            )
            .addTo(compositeDisposable)
    }

    /**
     * The conversion happens at call time on the calling thread; only the returned Completable is
     * moved to the io scheduler.
     */
    internal fun downloadSubtitles(subtitle: Subtitle): Completable =
        OfflineSubtitle.fromSubtitle(subtitle).run {
            downloadSubtitles(this)
        }.subscribeOn(Schedulers.io())

    /**
     * Nothing happens until the returned Completable is subscribed.
     */
    internal fun downloadSubtitles(offlineSubtitle: OfflineSubtitle): Completable =
        Completable.fromAction(DLManagerSubtitleFilesDownload(offlineSubtitle))

    /**
     * Helper method to show toasts if allowed
     */
    private fun toast(messageRes: Int) {
        if (isToastAllowed) {
            VHXApplication.showToast(messageRes)
        }
    }

    /**
     * Reading contentManager blocks until the engine has started. Paths containing "dtg" are left
     * to the engine. Any other path is treated as a file from the system DownloadManager, so the
     * file is deleted and its download id is removed there too.
     */
    fun removeDownloadFiles(offlineVideo: OfflineVideo) {
        // Remove all information and files associated to the given offline video
        contentManager.findItem(offlineVideo.id.toString())?.also { contentManager.removeItem(it.itemId) }
        offlineVideo.path?.run {
            if (!(contains("dtg"))) {
                File(this).delete()
                val manager = VHXApplication.context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                manager?.remove(offlineVideo.downloadId)
            }
        }
    }

    /**
     * Same shape as downloadSubtitles(videoId): one merged Completable per queued subtitle, ended
     * by the first error.
     */
    internal fun retrySubtitlesDownload() {
        // List of all queued subtitles to download
        offlineContentApi.queuedSubtitles
            .subscribeOn(Schedulers.io())
            .flatMap(DLManagerRetrySubtitlesLog)
            .toObservable()
            .flatMapIterable(DLManagerRetrySubtitlesList)
            .flatMapCompletable(DLManagerRetrySubtitleDownload)
            .subscribeBy(
                onError = DLManagerRetrySubtitlesError,
                onComplete = DLManagerRetrySubtitlesDone
            )
            .addTo(compositeDisposable)
    }

    /**
     * Sets no scheduler of its own; it runs on the scheduler of the chain it is placed in, such as
     * downloadScheduler inside sendToDownload.
     */
    internal fun assertVideoStatus(videoId: Long, status: DownloadStatus): Completable {
        return offlineContentApi.get(videoId)
            .flatMapCompletable(DLManagerAssertVideoStatus(status))
    }

    /**
     * A failed lookup is treated as a video not yet stored and falls back to creating it; the
     * success step then runs for both existing and new videos.
     */
    internal fun enqueueInternal(videoId: Long): Single<OfflineVideo> =
        offlineContentApi.get(videoId)
            .onErrorResumeNext(DLManagerEnqueueNewVideo(videoId))
            .doOnSuccess(DLManagerEnqueueRequeue)
            .subscribeOn(Schedulers.io())

    /**
     * Synchronized with onTerminate and onResume, so the started check and set cannot interleave
     * with another onCreate.
     */
    @Synchronized
    fun onCreate() {
        if (started) {
            throw Exceptions.InvalidStateException("The DLManager is already started")
        }

        prepareNextVideoToDownload()
        started = true
    }

    @Synchronized
    fun onTerminate() {
        // Disposes every tracked subscription and empties the container; started stays set, so
        // onCreate still cannot run again.
        compositeDisposable.clear()
    }

    /**
     * The ContentManager start is kicked off before the queue is checked; anything that needs the
     * engine waits on contentManager until it has started.
     */
    @Synchronized
    fun onResume() {

        initContentManager()
        prepareNextVideoToDownload()

        updateLicenses(VHXApplication.context)
            .subscribeBy(
                onError = DLManagerOnResumeClosure2,
                onComplete = DLManagerOnResumeClosure
            ).addTo(compositeDisposable)
    }

    /**
     * The login check throws synchronously to the caller; later failures go to handleExceptions
     * without a video id.
     */
    fun enqueue(videoId: Long) {
        if (!VHXApplication.preferences.isLoggedIn) {
            throw Exceptions.AuthenticationException()
        }

        enqueueInternal(videoId)
            .subscribeBy(onError = ::handleExceptions)
            .addTo(compositeDisposable)
    }

    /**
     * A null list does nothing and returns null; each subtitle gets its own subscription, so one
     * failing download does not cancel the others.
     */
    fun enqueue(subtitles: List<Subtitle>?) =
        subtitles?.let {
            it.forEach { subtitle ->
                downloadSubtitles(subtitle)
                    .subscribeBy(onError = DLManagerSubtitlesDownloadError)
                    .addTo(compositeDisposable)
            }
        }

    fun stop(videoId: Long) {
        asyncStop(videoId)
            .subscribeBy(onError = ::handleExceptions)
            .addTo(compositeDisposable)
    }

    /**
     * notifyStop defaults to true; reDownload passes false.
     */
    internal fun asyncStop(videoId: Long, notifyStop: Boolean = true): Completable =
        offlineContentApi.get(videoId)
            .subscribeOn(downloadScheduler)
            .flatMapCompletable(DLManagerStopVideo(videoId, notifyStop))

    /**
     * Chooses how to pause from the engine state. Items not found or not yet downloading are
     * stopped outright, and paused or failed items only get their stored status updated. Running
     * items are paused by the engine, and a completed item's stored state is refreshed while the
     * attempt is logged as an error.
     */
    fun pause(videoId: Long) {
        val item = contentManager.findItem(videoId.toString())
        when (item?.state) {
            // if item is not found fallback to stop
            null -> stop(videoId)

            DownloadState.NEW, DownloadState.INFO_LOADED -> stop(videoId)

            DownloadState.PAUSED, DownloadState.FAILED -> Completable.fromAction(DLManagerMarkPaused(videoId))
                .subscribeOn(downloadScheduler)
                .subscribeBy(onError = DLManagerPauseError)
                .addTo(compositeDisposable)

            DownloadState.IN_PROGRESS -> item?.pauseDownload()
            DownloadState.COMPLETED -> {
                updateDownloadState(videoId)
                AnalyticsClient.logException(IllegalStateException("App is trying to pause a complete video"))
            }
        }
    }

    /**
     * Counts this item's rows in the DTG Files table and returns the completed share as a whole
     * percentage, rounded down. Example: 37 complete of 120 gives 3700 / 120 = 30. With no rows,
     * the non-local return yields null, and any query error also leaves null.
     */
    fun segmentProgress(videoId: Long): Int? {
        var progress: Int? = null
        getDtgDatabase()?.let { dtgDatabase ->
            try {
                val totalCount = DatabaseUtils.queryNumEntries(
                    dtgDatabase, "Files", "ItemID==$videoId"
                )
                val completeCount = DatabaseUtils.queryNumEntries(
                    dtgDatabase,
                    "Files",
                    "ItemID==$videoId AND FileComplete==1"
                )
                progress = ((completeCount * 100) / (totalCount.takeIf { it > 0 } ?: return null)).toInt()
            } catch (e: Exception) {
                /* do nothing */
            }
        }

        return progress
    }

    /**
     * Just stops and removes the file of the given video and
     * re-add to the download queue
     */
    fun reDownload(videoId: Long) {
        // The stop runs with notifyStop false and must finish before the video is enqueued again;
        // a stop failure skips the enqueue.
        asyncStop(videoId, false)
            .andThen(enqueueInternal(videoId))
            .subscribeBy(onError = ::handleExceptions)
            .addTo(compositeDisposable)
    }

    /**
     * startAction, endAction and errorAction are attached to the subscribe, terminate and error
     * hooks of cancel, and each defaults to null. Errors end at the logging handler instead of
     * reaching the caller.
     */
    fun cancelSync(
        videoId: Long,
        startAction: (() -> Unit)? = null,
        endAction: (() -> Unit)? = null,
        errorAction: (() -> Unit)? = null
    ) {
        cancel(videoId)
            .doOnSubscribe(DLManagerCancelSyncStartAction(startAction))
            .doOnTerminate(DLManagerCancelSyncEndAction(endAction))
            .doOnError(DLManagerCancelSyncErrorAction(errorAction))
            .subscribeBy(onError = DLManagerCancelSyncErrorLog)
            .addTo(compositeDisposable)
    }

    /**
     * The record is removed only after the stop completes; if the stop fails, removal is skipped
     * and the error reaches the subscriber.
     */
    fun cancel(videoId: Long): Completable = asyncStop(videoId)
        .andThen(Completable.fromCallable(DLManagerRemoveVideo(videoId)))
        .subscribeOn(Schedulers.io())

    fun clearDownloads() {
        // Runs on the same single thread as downloadScheduler, so it waits for queued download
        // steps and they wait for it.
        ioExecutor.execute(DLManagerClearDownloads)
    }

    /**
     * Emits one value per completed download as each license step succeeds; the first failing step
     * ends the stream with an error.
     */
    fun updateLicenses(context: Context): Observable<OfflineVideo> = offlineContentApi.completedDownloads().toObservable()
        .flatMapIterable(DLManagerUpdateLicensesClosure)
        .flatMapSingle(DLManagerUpdateLicensesClosure2(context))
        .subscribeOn(Schedulers.io())

    /**
     * When the connection is not allowed, nothing is started, and running downloads are not
     * touched here.
     */
    fun notifyConnectionOrSettingsChanged() {
        if (hasAllowedConnection) {
            prepareNextVideoToDownload()
        }
    }

    private fun handleExceptions(throwable: Throwable) = handleExceptions(null, throwable)

    /**
     * The when-branches decide both the user-visible reaction and whether the final logException
     * runs. AssertionError and the content URL check return early, while every other branch falls
     * through to it. HTTP codes other than 404 and 403 are only logged, and per-video actions are
     * skipped when videoId is null.
     */
    internal fun handleExceptions(videoId: Long?, throwable: Throwable) {
        // A CompositeException wraps several errors, so its inner list is logged instead of the
        // wrapper's own text.
        val errorMessage = (throwable as? CompositeException)?.exceptions?.toString() ?: throwable.toString()
        debugLog("DLManager", "[ERROR] $errorMessage")

        // Updates the download status of the given video
        val updateStatus = DLManagerUpdateStatus

        when (throwable) {
            is AssertionError -> return
            is Exceptions.FileNotFoundException -> {
                // inform the user with a toast
                toast(R.string.library_offline_download_generic_message_error)
            }
            is HttpException -> {
                when (throwable.code()) {
                    // the video is not found, cancel its download
                    404 -> {
                        videoId?.let {
                            cancelSync(it)
                        }

                        // Notify to the user with a toast
                        toast(R.string.library_offline_download_generic_message_error)
                    }
                    403 -> {
                        videoId?.let { stop(it) }
                        // Notify to the user with a toast
                        toast(R.string.general_renew_message_text_sign_in_only)
                    }
                }
            }
            // Network connection is lost, just update the download status
            is UnknownHostException -> updateStatus(
                videoId,
                DownloadStatus.WAITING_CONNECTION
            )
            is SSLException -> {
                // Matched on the message text, so a change in the platform's wording sends
                // lost-connection cases to FAILED.
                if (throwable.message?.contains("connection abort") == true) {
                    // Device lost connection midway through download
                    updateStatus(videoId, DownloadStatus.WAITING_CONNECTION)
                } else {
                    updateStatus(videoId, DownloadStatus.FAILED)
                    AnalyticsClient.logException(throwable)
                }
            }
            // There is no enough space left for downloads on device.
            // Inform the user about this specific case by a toast and
            // notification.
            is Utils.LowDiskSpaceException -> {
                // The failing video's progress notification is removed before the low-storage
                // notification is shown.
                videoId?.let { downloadNotificationManager.cancelNotification(it.toString()) }

                // Inform the user with a toast
                toast(R.string.library_offline_download_no_space_message_error)

                downloadNotificationManager.lowStorageNotification()
                // Every unfinished download is handled on downloadScheduler, so this waits behind
                // queued download steps.
                offlineContentApi.notCompletedDownloads()
                    .subscribeOn(downloadScheduler)
                    .subscribeBy(
                        onError = DLManagerLowSpaceStopError,
                        onSuccess = DLManagerLowSpaceStop
                    )
                    .addTo(compositeDisposable)
            }
            else -> videoId?.let {
                // Check the content URL of the failed item
                val contentUrl = contentManager.findItem(it.toString())?.contentURL
                // A null or malformed contentUrl makes URL() throw, which routes to the
                // unreachable handler.
                Single.fromCallable { URL(contentUrl) }
                    .subscribeOn(Schedulers.io())
                    .map(DLManagerContentUrlCheck)
                    .subscribeBy(
                        onError = DLManagerContentUnreachable(videoId, throwable),
                        onSuccess = DLManagerContentReachable(videoId, throwable)
                    )
                // This is a non-local return from handleExceptions, so the final logException does
                // not run here; a null videoId skips this block and reaches it.
                return
            }
        }
        AnalyticsClient.logException(throwable)
    }

    /**
     * Fire-and-forget refresh used by pause for completed items and by engine update callbacks.
     */
    private fun updateDownloadState(itemId: Long) = offlineContentApi.get(itemId)
        .subscribeOn(Schedulers.io())
        .subscribeBy(
            onError = DLManagerUpdateDownloadStateError,
            onSuccess = DLManagerUpdateDownloadState(itemId)
        ).addTo(compositeDisposable)

    fun newDownloaderMigration() {
        // Reading contentManager blocks until the engine has started, so the migration below is
        // only subscribed after that.
        contentManager
        offlineContentApi.allVideos
            .flatMapCompletable(DLManagerNewDownloaderMigration)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = DLManagerNewDownloaderMigrationError,
                onComplete = DLManagerNewDownloaderMigrationDone
            )
            .addTo(compositeDisposable)
    }

    /**
     * Receives the download engine's callbacks. Starts and updates refresh stored state
     * asynchronously, errors go through handleExceptions, and track choice uses the download
     * quality preference, returning null for an empty list.
     */
    internal class DLManagerProvider : VimeoDownloadStateListener.Provider {

        override fun onDownloadStarted(videoId: Long) {

            offlineContentApi.get(videoId)
                .subscribeOn(Schedulers.io())
                .flatMap(DLManagerProviderDownloadStarted)
                .subscribeBy(
                    onError = DLManagerProviderDownloadStartedError
                )
                .addTo(compositeDisposable)
        }

        override fun onDownloadUpdated(videoId: Long) {
            updateDownloadState(videoId)
        }

        /**
         * A null throwable is ignored; a null videoId still reaches handleExceptions, which then
         * skips the per-video actions.
         */
        override fun onDownloadError(videoId: Long?, throwable: Throwable?) {
            throwable?.let {
                handleExceptions(videoId, it)
            }
        }

        // Picks the track with the highest score for the preferred download quality
        override fun getDownloadTrack(trackList: List<DownloadItem.Track>): DownloadItem.Track? =
            trackList.maxByOrNull { track ->
                track.score(VHXApplication.preferences.downloadQuality.minBitrate)
            }
    }

    /**
     * Try to enqueue the next video to download
     */
    internal fun prepareNextVideoToDownload() {
        // Each filter turns the chain into a Maybe: when a filter rejects, the chain completes
        // empty and the hand-over handler never runs. onErrorReturn sits between the two filters,
        // so an error from the first three steps is replaced by a fallback value that still has to
        // pass the connection filter.
        Single.fromCallable(DLManagerPrepareNextRunningCount)
            .filter(DLManagerPrepareNextBelowLimit)
            .map(DLManagerPrepareNextWaitingConnection)
            .onErrorReturn(DLManagerPrepareNextQueued)
            .filter(DLManagerPrepareNextConnectionAllowed)
            .subscribeOn(downloadScheduler)
            .subscribeBy(
                onError = DLManagerPrepareNextError,
                onSuccess = DLManagerPrepareNextHandOver
            )
            .addTo(compositeDisposable)
    }
}
