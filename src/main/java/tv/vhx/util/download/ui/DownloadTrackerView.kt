/*
 * Keeps a custom view in step with the offline-download status of one video and passes each status
 * change to abstract state hooks that subclasses implement. Each constructor inflates the subclass
 * layout and calls onViewCreated. Tracking starts in startTracking or again on attach, and stops
 * on detach or reset. While logged in, two API subscriptions run: one reports a missing download,
 * and one streams OfflineVideo updates that set currentStatus and are handed to
 * onDownloadStateChanged.
 */
package tv.vhx.util.download.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

abstract class DownloadTrackerView : FrameLayout {

    /**
     * Kept after stopTracking and reset so that the next onAttachedToWindow can resume tracking
     * the same video.
     */
    protected var videoId: Long? = null
    var currentStatus: DownloadStatus = DownloadStatus.NONE

    abstract fun onViewCreated(view: View)

    abstract fun getLayoutResId(): Int

    abstract fun onQueuedState(offlineVideo: OfflineVideo)

    abstract fun onDownloadingState(offlineVideo: OfflineVideo)

    abstract fun onCompletedState(offlineVideo: OfflineVideo)

    abstract fun onStoppedState(offlineVideo: OfflineVideo)

    abstract fun onWaitingConnectionState(offlineVideo: OfflineVideo)

    abstract fun onDownloadNotFound(videoId: Long)

    /**
     * Holds both API subscriptions; clear drops them but leaves the container reusable for the
     * next startTracking.
     */
    private var compositeDisposable = CompositeDisposable()

    constructor(context: Context) : super(context) { createView() }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { createView() }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { createView() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        videoId?.run { startTracking(this) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTracking()
    }

    private fun createView() {
        // This runs inside the constructor, so getLayoutResId and onViewCreated run before the
        // subclass's own property initializers.
        View.inflate(context, getLayoutResId(), this)
        onViewCreated(this)
    }

    open fun reset() {
        this.currentStatus = DownloadStatus.NONE
        stopTracking()
    }

    /**
     * The id is stored first, and any earlier subscriptions are dropped, so tracking a new video
     * never receives updates for the old one.
     */
    fun startTracking(videoId: Long) {
        this.videoId = videoId
        stopTracking()
        if (VHXApplication.preferences.isLoggedIn) {
            // filter keeps only a false result, so onSuccess means no download exists; a true
            // result completes with no callback, and errors are ignored.
            VimeoOTTApiClient.offlineContentApi.has(videoId)
                    .filter { !it }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onSuccess = {
                                this.currentStatus = DownloadStatus.NONE
                                onDownloadNotFound(videoId)
                            },
                            onError = {}
                    )
                    .addTo(compositeDisposable)

            // Each emitted OfflineVideo updates currentStatus even while detached, but the hook is
            // dispatched only when attached; a stream error is treated as no download.
            VimeoOTTApiClient.offlineContentApi.getAsFlowable(videoId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onNext = {
                                this.currentStatus = it.status
                                onDownloadStateChanged(it)
                            },
                            onError = {
                                this.currentStatus = DownloadStatus.NONE
                                onDownloadNotFound(videoId)
                            }
                    )
                    .addTo(compositeDisposable)
        } else {
            // When logged out, this is reported synchronously and currentStatus is left as it was.
            onDownloadNotFound(videoId)
        }
    }

    private fun stopTracking() {
        compositeDisposable.clear()
    }

    private fun onDownloadStateChanged(offlineVideo: OfflineVideo) {
        // Guards against subclass hooks touching a view that is no longer on screen.
        if (!ViewCompat.isAttachedToWindow(this)) { return }

        when (offlineVideo.status) {
            // QUEUED and STARTING both show as queued.
            DownloadStatus.QUEUED, DownloadStatus.STARTING -> {
                onQueuedState(offlineVideo)
            }
            DownloadStatus.IN_PROGRESS -> {
                onDownloadingState(offlineVideo)
            }
            DownloadStatus.COMPLETED -> {
                onCompletedState(offlineVideo)
            }
            DownloadStatus.WAITING_CONNECTION -> {
                onWaitingConnectionState(offlineVideo)
            }
            // Idle, paused, failed and stopped downloads all share the stopped presentation.
            DownloadStatus.NONE, DownloadStatus.PAUSED,
            DownloadStatus.FAILED, DownloadStatus.STOPPED -> {
                onStoppedState(offlineVideo)
            }
            else -> {
                // do nothing
            }
        }

    }

}
