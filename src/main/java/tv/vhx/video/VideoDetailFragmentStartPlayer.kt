/*
 * Starts playback for a video detail fragment once a player service is available. It asks the
 * service for a player bound to the container and stores both the player and the playback-request
 * subscription on the fragment. When the request completes, it arms a start timeout for non-live
 * videos, marks the fragment started, and may enter fullscreen after a delay, fading out the
 * cinematic overlay once the fullscreen state changes. When the request fails, it maps the
 * service's reasons to recovery paths: a purchase dialog or back navigation, an offline
 * re-download prompt, a DRM dialog, or a generic error message. setupPlayer runs right away unless
 * the video is a pending or ended live stream, in which case it runs after the request completes.
 */
package tv.vhx.video

import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.valrebex.player.core.FullscreenBehavior
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.CompositeException
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeoutException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.isLiveAndPendingOrEnded
import tv.vhx.extension.removeFromParent
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.util.download.manager.DLManager
import tv.vhx.video.playback.VHXPlayerService

internal class VideoDetailFragmentStartPlayer(
    private val playerContainer: FrameLayout,
    private val fragment: VideoDetailFragment
    ): (VHXPlayerService) -> Unit {

    // region Function
    override fun invoke(playerService: VHXPlayerService) {
        // Casting state is read from the fragment's previous player, if any; with no player the
        // request is treated as local.
        val isCasting: Boolean = fragment.player?.isCasting() ?: false
        // Remote playback info is only queried while casting, so a local request passes null to
        // the service.
        val remoteCastPlaybackInfo = if (isCasting) fragment.castManager?.getPlaybackInfo() else null
        val playerRequest: VHXPlayerService.VimeoOttPlayerResult = playerService.getPlayerFor(fragment.currentTrackInfo, playerContainer, isCasting, remoteCastPlaybackInfo)
        fragment.player = playerRequest.player

        // The disposable is kept on the fragment, where it can be disposed; callbacks move to the
        // main thread because they touch views, handlers and dialogs.
        fragment.playbackRequestDisposable = playerRequest.playbackRequest
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                onComplete = {
                    if (fragment.cancelLoading) {
                        // When loading was cancelled, the player is destroyed only if the fragment
                        // is detached or being removed; otherwise it is left alive and the rest of
                        // the completion is skipped.
                        if (fragment.activity == null || fragment.isRemoving || !fragment.isAdded) {
                            playerService.destroyPlayer()
                        }
                        return@subscribeBy
                    }

                    fragment.video?.let { video ->
                        if (!video.isLiveStream) {
                            // For non-live videos this reports a TimeoutException to the player
                            // controls after startPlaybackTimeout milliseconds, unless it is first
                            // removed from timeoutHandler.
                            fragment.timeoutHandler.postDelayed({
                                fragment.player?.controls?.onVideoPlayerError(TimeoutException())
                            }, fragment.startPlaybackTimeout)
                        }
                        else if (video.isLiveAndPendingOrEnded()) {
                            fragment.showVideoWrapper()
                        }

                        // started is a one-way flag, so only the first completion clears
                        // isLoadingVideo here.
                        if (!fragment.started) {
                            fragment.started = true
                            fragment.isLoadingVideo = false
                        }

                        // If this video is already playing on Chromecast, every pending callback
                        // on timeoutHandler is dropped, including the timeout just posted, and the
                        // wrapper is shown.
                        if (fragment.isVideoPlayingOnChromecast(video.id)) {
                            fragment.timeoutHandler.removeCallbacksAndMessages (null)
                            fragment.showVideoWrapper()
                        }
                    }

                    if ((fragment.fixedFullscreenMode || fragment.shouldGoFullscreen) && !fragment.isFullscreen) {
                        // Fullscreen is entered 600 ms later when fixed fullscreen mode or
                        // shouldGoFullscreen applies and the fragment is not already fullscreen.
                        fragment.video_wrapper?.postDelayed(
                            {
                                // One-shot listener: on the first fullscreen change, after a 100
                                // ms pause, the cinematic overlay fades to transparent over 300 ms
                                // and is then detached from its parent.
                                val listener = object : FullscreenBehavior.OnFullscreenStateChangedListener {
                                    override fun onChange(isFullscreen: Boolean) {
                                        fragment.cinematicFadeView?.let { overlay ->
                                            overlay.postDelayed({
                                                overlay.animate().alpha(0f).setDuration(300).withEndAction {
                                                    overlay.removeFromParent()
                                                }.start()
                                            }, 100)
                                        }
                                        // Unregistering inside onChange keeps later fullscreen
                                        // changes from scheduling the fade again.
                                        fragment.vhxFullscreenBehavior.removeOnFullscreenStateChangedListener(this)
                                    }
                                }
                                // The listener is registered before enterFullscreen so the
                                // resulting state change reaches it.
                                fragment.vhxFullscreenBehavior.addOnFullscreenStateChangedListener(listener)
                                fragment.player?.enterFullscreen()
                            },
                            600
                        )
                    }

                    fragment.video?.let {
                        // Pending or ended live streams skip the setupPlayer call at the end of
                        // invoke, so it runs here once the request completes.
                        if (it.isLiveAndPendingOrEnded()) {
                            fragment.setupPlayer()
                        }
                    }
                },
                onError = {
                    // Unwrap the first cause of a composite error
                    val reason = (it as? CompositeException)?.exceptions?.getOrNull(0) ?: it
                    when (reason) {
                        VHXPlayerService.Reason.VideoNotFound -> {
                            // A missing video with a parent purchase id opens the purchase dialog;
                            // otherwise a toast is shown and the activity goes back.
                            if (fragment.getParentPurchaseId() != null) {
                                fragment.homeActivity?.closeVideoAndOpenPurchaseDialog()
                            } else {
                                VHXApplication.showToast(R.string.video_player_playback_generic_message_error)
                                fragment.activity?.onBackPressed()
                            }
                        }
                        VHXPlayerService.Reason.FileNotFound -> {
                            // The dialog is posted 300 ms later and cannot be cancelled: OK
                            // re-downloads the file by video id, while Cancel stops its download.
                            fragment.video_wrapper?.postDelayed({
                                fragment.context?.showDialogIfNotFinishing {
                                    it.setMessage(R.string.video_player_dialog_offline_file_not_found_error)
                                    it.setCancelable(false)
                                    it.setPositiveButton(R.string.general_ok_button) { _, _ ->
                                        fragment.video?.let { video ->
                                            DLManager.reDownload(video.id)
                                        }
                                    }
                                    it.setNegativeButton(R.string.general_cancel_button) { _, _ ->
                                        fragment.video?.let { video ->
                                            DLManager.stop(video.id)
                                        }
                                    }
                                }
                            }, 300)

                            // These view changes happen at once, before the delayed dialog
                            // appears.
                            fragment.hideVideoWrapper()
                            fragment.showPlayButton()
                        }
                        VHXPlayerService.Reason.UnsupportedDrmLicense -> {
                            // Playback is paused before the DRM dialog; dismissing the dialog
                            // hides the wrapper and restores the play button.
                            fragment.setPlayWhenReady(false)
                            fragment.context?.let { context ->
                                AlertDialog.Builder(context, R.style.ThemedDialog)
                                .setMessage(R.string.item_details_failed_to_load_offline_drm_video_message_error)
                                .setPositiveButton(R.string.general_ok_button, null)
                                .setOnDismissListener {
                                    fragment.hideVideoWrapper()
                                    fragment.showPlayButton()
                                }
                                .show()
                            }
                        }
                        else -> {
                            // A generic error is shown only if loading was not cancelled; a
                            // fragment being removed returns early, which also skips resetting
                            // isLoadingVideo.
                            if (!fragment.cancelLoading) {
                                if (fragment.isRemoving) {
                                    return@subscribeBy
                                }
                                fragment.hideVideoWrapper()
                                fragment.showErrorMessage()
                            }
                        }
                    }

                    fragment.isLoadingVideo = false
                }
            )

        // For every other video, including when fragment.video is null, setup runs right after
        // subscribing.
        if (fragment.video?.isLiveAndPendingOrEnded() != true) {
            fragment.setupPlayer()
        }
    }
    // endregion

}
