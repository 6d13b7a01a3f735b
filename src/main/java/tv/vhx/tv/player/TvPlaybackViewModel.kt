/*
 * Holds the TV player's current video and its Up Next list. loadVideo records the ids, clears the
 * cached info, drops any Up Next request still running, starts a new one into LiveData and pushes
 * the id into a BehaviorSubject. videoInfoObservable turns each id into player info through
 * VHXClient and then also tries the API's video, dropping any older load when a newer id arrives.
 * The constructor calls loadVideo, and the subject replays that first id to later subscribers.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager

/**
 * The video the TV player plays (loaded through the player's [VHXClient]) and its Up Next videos.
 */
class TvPlaybackViewModel(
    videoId: Long,
    collectionId: Long?,
    val currentPurchaseId: Long?,
    private var startOver: Boolean
) : ViewModel() {

    /**
     * A missing video id becomes 0L. The collection and purchase ids stay null unless their keys
     * are present, because getLong would otherwise return 0. Start over defaults to false.
     */
    class Factory(private val args: Bundle?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TvPlaybackViewModel(
            args?.getLong(TvPlaybackFragment.VIDEO_ID_EXTRA) ?: 0L,
            args?.takeIf { it.containsKey(TvPlaybackFragment.COLLECTION_ID_EXTRA) }?.getLong(TvPlaybackFragment.COLLECTION_ID_EXTRA),
            args?.takeIf { it.containsKey(TvPlaybackFragment.PURCHASE_ID_EXTRA) }?.getLong(TvPlaybackFragment.PURCHASE_ID_EXTRA),
            args?.getBoolean(TvPlaybackFragment.PLAYBACK_START_OVER) ?: false
        ) as T
    }

    /**
     * Keeps the latest id, so a subscriber that attaches after init still gets the current load.
     */
    private val videoRequests = BehaviorSubject.create<Long>()
    /**
     * Holds only the Up Next request; cleared on each loadVideo and in onCleared.
     */
    private val disposables = CompositeDisposable()

    var currentVideoId: Long = videoId
        private set
    var currentCollectionId: Long? = collectionId
        private set
    var currentVideoInfo: VHXVideoInfo? = null
        private set
    /**
     * Set only when the API's video request succeeds during a load; stays null if it fails, since
     * that failure falls back to the player info.
     */
    var currentLegacyVideoInfo: Video? = null
        private set

    private val upNextVideos = MutableLiveData<List<Video>?>()
    val upNextVideosLiveData: LiveData<List<Video>?> = upNextVideos

    /**
     * False while Up Next has not loaded (null) or is empty, which includes a failed request.
     */
    val hasUpNext: Boolean
        get() = upNextVideos.value?.isNotEmpty() == true

    /** The video of each load, with the customer's play state (from the start when asked to start over). */
    val videoInfoObservable: Observable<VHXVideoInfo> = videoRequests.switchMapSingle { id ->
        Single.create<VHXVideoInfo> { emitter ->
            val call = VHXClient.getInstance()?.loadVHXVideoInfo(id, object : FetchListener<VHXVideoInfo> {
                override fun onSuccess(value: VHXVideoInfo) {
                    emitter.onSuccess(value)
                }

                override fun onFailure(error: Throwable) {
                    // tryOnError keeps a late failure from reaching RxJava's global error handler
                    // once the Single is disposed because a newer id switched it out.
                    emitter.tryOnError(error)
                }
            })
            // Disposal, by a newer id or by the subscriber, cancels the VHXClient request.
            emitter.setCancellable { call?.cancel() }
        }.flatMap { info ->
            VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(id).get()
                .doOnSuccess { currentLegacyVideoInfo = it }
                .map { info }
                .onErrorReturnItem(info)
        }
    }.doOnNext { info ->
        if (startOver) {
            // Zeroing the timecode makes playback begin at the start instead of the saved point.
            info.playState?.timecode = 0
            // Cleared so that later loads, such as Up Next videos, keep their resume points.
            startOver = false
        }
        // Updated in doOnNext, so it changes only while something subscribes.
        currentVideoInfo = info
    }

    init {
        // Placed after the property initializers so the subject and the observable exist before
        // the first id is pushed.
        loadVideo(videoId, collectionId)
    }

    fun loadVideo(videoId: Long, collectionId: Long?) {
        currentVideoId = videoId
        currentCollectionId = collectionId
        // Readers see null until the new video's info arrives, never the previous video's.
        currentVideoInfo = null
        currentLegacyVideoInfo = null
        // Without this, a late Up Next result for the previous video could overwrite the new list.
        disposables.clear()
        // The previous list stays visible until this posts. A failure posts an empty list so that
        // hasUpNext turns false.
        VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(videoId).upNextVideos(collectionId, currentPurchaseId)
            .subscribeBy(onSuccess = { upNextVideos.postValue(it) }, onError = { upNextVideos.postValue(emptyList()) })
            .addTo(disposables)
        // Starts the info load in every subscriber, cancelling any older load still in flight.
        videoRequests.onNext(videoId)
    }

    override fun onCleared() {
        // Subscriptions to videoInfoObservable are held by their subscribers, not here.
        disposables.clear()
    }
}

/**
 * A video sold only on its own (TVOD) that this customer has not bought: what plays is limited to its trailer.
 * The API's on_demand_purchase_only follows the customer's purchases (the Up Next list's diff watches it for that).
 */
internal val Video.isTrailerTruncated: Boolean
    get() = onDemandPurchaseOnly
