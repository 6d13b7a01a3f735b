/*
 * Turns download-library callbacks into provider calls, grouping each item's update notifications
 * into one-second batches by default. Each callback pushes the item's string id into a
 * PublishSubject, and a buffered subscription turns each batch into distinct Long ids and calls
 * onDownloadUpdated once per id. Metadata errors, download failures and track-apply errors are
 * sent down the subject's error channel as DtgError, which reports them to the provider and then
 * rebuilds the subject. The provider also starts downloads through onDownloadStarted and picks the
 * video track in onTracksAvailable.
 */
package tv.vhx.util.download.manager

import android.util.Log
import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState
import com.kaltura.dtg.DownloadStateListener
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Collections
import java.util.concurrent.TimeUnit

class VimeoDownloadStateListener(val provider: Provider, private val updateInterval: Long = 1000) : DownloadStateListener {

    /**
     * Carries the item id as a string together with the cause, so the error handler can tell the
     * provider which video failed.
     */
    data class DtgError(val itemId: String?, val throwable: Throwable?): Throwable()

    interface Provider {
        fun onDownloadUpdated(videoId: Long)
        fun onDownloadError(videoId: Long?, throwable: Throwable?)
        fun onDownloadStarted(videoId: Long)
        fun getDownloadTrack(trackList: List<DownloadItem.Track>): DownloadItem.Track?
    }

    /**
     * Declared var because startPublisher swaps in a new subject after every error, and all
     * callbacks push into whichever subject is current.
     */
    private var itemUpdatedPublisher: PublishSubject<String> = PublishSubject.create()
    private val disposables = CompositeDisposable()

    init {
        startPublisher()
    }

    private fun startPublisher() {
        // clear disposes the old subscription but leaves the composite usable for the new one
        // added below.
        disposables.clear()
        itemUpdatedPublisher = PublishSubject.create()
        // A buffer with a time span emits on RxJava's computation scheduler by default, so
        // provider calls arrive off the main thread; for example ids "5","5","7" within one
        // interval become {5, 7}, and an empty interval produces an empty list and no calls.
        itemUpdatedPublisher.buffer(updateInterval, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .map { itemIds ->
                    itemIds
                            .toSet()
                            .map {
                                // toLong throws NumberFormatException on a non-numeric id, which
                                // ends the stream through onError as a non-DtgError.
                                it.toLong()
                            }
                }
                .subscribeBy(
                        onError = {
                            if (it is DtgError) {
                                // An onError ends the subject's stream, so after reporting, the
                                // publisher is rebuilt; errors other than DtgError are reported
                                // with a null video id.
                                provider.onDownloadError(it.itemId?.toLongOrNull(), it.throwable)
                            } else {
                                provider.onDownloadError(null, it)
                            }
                            Log.e("javaClass", "Failed publishing error")
                            startPublisher()
                        },
                        onNext = {
                            it.forEach { videoId ->
                                provider.onDownloadUpdated(videoId)
                            }
                        }
                )
                .addTo(disposables)
    }

    override fun onDownloadMetadata(dlItem: DownloadItem, e: Exception?) {
        if (e == null) {
            itemUpdatedPublisher.onNext(dlItem.itemId)
            // Download starts only once metadata loads without an exception.
            dlItem.startDownload()
        } else {
            itemUpdatedPublisher.onError(DtgError(dlItem.itemId, e))
        }
    }

    @Synchronized
    override fun onDownloadStart(dlItem: DownloadItem) {
        try {
            dlItem.itemId.toLong()
        } catch (exception: Exception) {}
        provider.onDownloadStarted(dlItem.itemId.toLong())
        itemUpdatedPublisher.onNext(dlItem.itemId)
    }

    @Synchronized
    override fun onProgressChange(dlItem: DownloadItem, downloadedBytes: Long) {
        // Progress callbacks in other states are ignored, so only active downloads feed the
        // batches.
        if (dlItem.state == DownloadState.IN_PROGRESS) {
            itemUpdatedPublisher.onNext(dlItem.itemId)
        }
    }

    override fun onDownloadPause(dlItem: DownloadItem) {
        itemUpdatedPublisher.onNext(dlItem.itemId)
    }

    override fun onDownloadComplete(dlItem: DownloadItem) {
        itemUpdatedPublisher.onNext(dlItem.itemId)
    }

    override fun onDownloadFailure(dlItem: DownloadItem, error: Exception?) {
        itemUpdatedPublisher.onError(DtgError(dlItem.itemId, error))
    }

    override fun onTracksAvailable(dlItem: DownloadItem, trackSelector: DownloadItem.TrackSelector) {
        // The provider picks one video track, and every available text track is kept; if it
        // returns null, nothing is selected and apply is never called.
        val tracks = trackSelector.getAvailableTracks(DownloadItem.TrackType.VIDEO)
        val selectedTrack = provider.getDownloadTrack(tracks)

        if (selectedTrack != null) {
            trackSelector.setSelectedTracks(DownloadItem.TrackType.VIDEO, Collections.singletonList(selectedTrack))
            trackSelector.setSelectedTracks(
                    DownloadItem.TrackType.TEXT,
                    trackSelector.getAvailableTracks(DownloadItem.TrackType.TEXT)
            )
            // apply commits the selection, and a non-null error is sent to the error channel like
            // a download failure.
            trackSelector.apply { e ->
                if (e != null) {
                    itemUpdatedPublisher.onError(DtgError(dlItem.itemId, e))
                }
            }
        }
    }

}
