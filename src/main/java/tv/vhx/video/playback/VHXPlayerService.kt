/*
 * Keeps one VHXVideoPlayer alive for the screens that bind through LocalBinder, and turns a
 * TrackInfo into a Completable that loads the video into that player. getPlayerFor reuses the
 * current player only when it sits in the same container; otherwise it destroys that player and
 * builds a new one. It then either follows the cast session or chooses between a downloaded file
 * and the stream, going by the offline record from the API (download status, path, DRM) and by
 * network access. loadStream fetches video info through VHXClient, then on the main thread builds
 * a PlaybackInfo with playbackInfo and either plays it or hands the builder to the live manager.
 * Nothing loads until the caller subscribes to the returned request.
 */
package tv.vhx.video.playback

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.widget.FrameLayout
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VideoQuality
import com.valrebex.player.live.loadVHXLiveVideo
import com.valrebex.player.vhx.FetchFailedException
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.util.download.ConnectivityHelper

/**
 * Keeps the app's one video player alive across screens (and while the app plays in the background or casts):
 * hands it to the screen that shows a video, loads that video into it, and keeps the up-next list of a cast session.
 */
class VHXPlayerService : Service() {

    /**
     * The player can be placed at once, but loading starts only when the caller subscribes to
     * playbackRequest.
     */
    class VimeoOttPlayerResult(val player: VHXVideoPlayer, val playbackRequest: Completable)

    /** Why a playback request failed, where the screen answers it in its own way. */
    sealed class Reason(message: String) : Exception(message) {
        /**
         * Raised by loadStream when the info fetch fails with status 404 or 403.
         */
        object VideoNotFound : Reason("Video not found")
        /**
         * Raised when a download is complete but its path is null or no file exists there.
         */
        object FileNotFound : Reason("Offline file not found")
        /**
         * Raised for a completed download with DRM while there is no network access.
         */
        object UnsupportedDrmLicense : Reason("Offline DRM license not supported")
    }

    /**
     * Returned from onBind, so a screen in the same process reaches this service object directly.
     */
    inner class LocalBinder : Binder() {
        val service: VHXPlayerService get() = this@VHXPlayerService
    }

    private val binder = LocalBinder()

    /**
     * Set only by getPlayerFor and cleared only by destroyPlayer, so the service holds at most one
     * player.
     */
    var currentPlayer: VHXVideoPlayer? = null
        private set

    /** The videos that follow the one playing on the cast device. */
    val castPlaylist: MutableList<Video> = mutableListOf()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        destroyPlayer()
        super.onDestroy()
    }

    /**
     * Does nothing when there is no player. Clearing the field last lets getPlayerFor build a
     * fresh one afterwards.
     */
    fun destroyPlayer() {
        currentPlayer?.removeVideoPlayer()
        // a destroyed player's controls report nothing more to the screen that held it (a pending start timeout)
        currentPlayer?.controls = null
        currentPlayer = null
    }

    /**
     * Gives a player drawn in [container] for [trackInfo]; the request loads the video into it and completes once
     * loaded. When casting and the cast device already plays that video, the player follows the cast session.
     */
    fun getPlayerFor(
        trackInfo: TrackInfo,
        container: FrameLayout,
        isCasting: Boolean,
        castPlaybackInfo: PlaybackInfo?
    ): VimeoOttPlayerResult {
        // Reuse needs the very same container object (identity, not equality). Any other container
        // tears the old player down before a new one is made.
        val player = currentPlayer?.takeIf { it.getParentView() === container } ?: run {
            destroyPlayer()
            VHXVideoPlayer(container.context, container).also { currentPlayer = it }
        }
        // The loop preference is read on every call, so a change applies the next time a player is
        // handed out.
        player.setShouldLoop(VHXApplication.preferences.loopVideos)

        // Follows the cast device only when it reports this same video id; otherwise the video
        // loads locally even while casting.
        if (isCasting && castPlaybackInfo != null && castPlaybackInfo.getVideoId() == trackInfo.trackID) {
            // fromAction defers syncWithCast until subscription and runs it on the main thread.
            return VimeoOttPlayerResult(player, Completable.fromAction { player.syncWithCast() }
                .subscribeOn(AndroidSchedulers.mainThread()))
        }

        // A failed lookup becomes a record with status NONE (see offlineVideo), so a lookup error
        // is handled like a video that was never downloaded.
        val request = offlineVideo(trackInfo.trackID)
            .flatMapCompletable { offline ->
                val file = offline.path?.let { File(it) }
                when {
                    // Cases are tried in order. Example: a completed DRM download whose file
                    // exists, while offline, passes the first three checks, fails the network
                    // check and ends in UnsupportedDrmLicense; the same download while online
                    // streams instead of playing the file.
                    !offline.isCompleted -> loadStream(player, trackInfo)
                    file == null || !file.exists() -> Completable.error(Reason.FileNotFound)
                    !offline.hasDrm() -> loadFile(player, trackInfo, file)
                    ConnectivityHelper.hasNetworkAccess -> loadStream(player, trackInfo)
                    else -> Completable.error(Reason.UnsupportedDrmLicense)
                }
            }

        return VimeoOttPlayerResult(player, request)
    }

    /**
     * The API call runs on the io scheduler.
     */
    private fun offlineVideo(videoId: Long): Single<OfflineVideo> =
        VimeoOTTApiClient.offlineContentApi.get(videoId)
            .onErrorReturn { OfflineVideo(id = videoId, status = DownloadStatus.NONE) }
            .subscribeOn(Schedulers.io())

    /**
     * Wraps the client's callback fetch in a Single; disposing the request cancels the fetch
     * through setCancellable.
     */
    private fun loadStream(player: VHXVideoPlayer, trackInfo: TrackInfo): Completable =
        Single.create<VHXVideoInfo> { emitter ->
            val client = VHXClient.getInstance()
            if (client == null) {
                // tryOnError is used so that an error arriving after disposal is dropped and does
                // not reach RxJava's global error handler.
                emitter.tryOnError(IllegalStateException("VHXClient not initialised"))
                return@create
            }
            val call = client.loadVHXVideoInfo(trackInfo.trackID, object : FetchListener<VHXVideoInfo> {
                override fun onSuccess(value: VHXVideoInfo) {
                    emitter.onSuccess(value)
                }

                override fun onFailure(error: Throwable) {
                    // Both 404 and 403 become Reason.VideoNotFound; every other error passes
                    // through unchanged.
                    val notFound = error is FetchFailedException && (error.statusCode == 404 || error.statusCode == 403)
                    emitter.tryOnError(if (notFound) Reason.VideoNotFound else error)
                }
            })
            emitter.setCancellable { call.cancel() }
        }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable { info ->
                Completable.fromAction {
                    // The live manager gets this builder rather than a finished PlaybackInfo, so
                    // it builds one from the info it holds, with the same TrackInfo fields.
                    val build = { videoInfo: VHXVideoInfo -> playbackInfo(videoInfo.getPlaybackInfoBuilder(), trackInfo) }
                    // isLiveStream() can return null, and null counts as not live.
                    if (info.isLiveStream() == true) {
                        player.loadVHXLiveVideo(info, build)
                    } else {
                        player.loadVideo(build(info))
                        // Loading alone does not play; every loadVideo in this service is followed
                        // by startPlayback.
                        player.startPlayback()
                    }
                }
            }

    private fun loadFile(player: VHXVideoPlayer, trackInfo: TrackInfo, file: File): Completable =
        Completable.fromAction {
            // The file's URI becomes the only quality and is also the selected one.
            val quality = LocalFileQuality(Uri.fromFile(file).toString())
            player.loadVideo(playbackInfo(PlaybackInfo.Builder(listOf(quality), quality), trackInfo))
            player.startPlayback()
        }.subscribeOn(AndroidSchedulers.mainThread())

    private fun playbackInfo(builder: PlaybackInfo.Builder, trackInfo: TrackInfo): PlaybackInfo {
        // initialTimecode is in seconds and the builder takes milliseconds, so 90 becomes 90000.
        builder.setVideoId(trackInfo.trackID)
            .setInitialTime(TimeUnit.SECONDS.toMillis(trackInfo.initialTimecode))
            .setAdsUrl(trackInfo.adURI)
        // Null optional fields and an empty subtitle list leave the builder's own values in place.
        trackInfo.trackTitle?.let { builder.setVideoTitle(it) }
        trackInfo.trackDescription?.let { builder.setVideoDescription(it) }
        trackInfo.trackThumbnailURL?.let { builder.setVideoThumbnail(it) }
        if (trackInfo.subtitles.isNotEmpty()) {
            builder.setSubtitles(trackInfo.subtitles)
        }
        return builder.build()
    }

    /** A downloaded video, played from its file. */
    private class LocalFileQuality(url: String) : VideoQuality() {
        /**
         * Label and URL are fixed at construction, so fetchUrl has nothing to fetch. Every local
         * file is declared MP4 with content type OTHER.
         */
        init {
            label = "Offline"
            setUrl(url)
        }

        override fun getMimeType(): String = "video/mp4"

        override fun getContentType(): PlaybackInfo.ContentType = PlaybackInfo.ContentType.OTHER

        override fun fetchUrl() = Unit
    }
}
