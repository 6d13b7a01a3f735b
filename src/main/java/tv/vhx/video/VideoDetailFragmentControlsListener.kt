/*
 * Receives the player controls' callbacks and turns them into actions on the owning
 * VideoDetailFragment, which holds all the shared state: the player, the current video, the pager
 * adapter's up-next items, flags such as ended, started and shouldGoToNextVideo, and the layout
 * views. Subtitle choices are read from and written to preferences keyed by video id, and the
 * subtitles dialog hands the user's choice to helper click and dismiss objects. At the end of
 * playback the fragment either moves to the first up-next item or resets the player and leaves
 * fullscreen. Errors are handled along separate paths: access errors, live-stream errors, subtitle
 * failures and other failures.
 */
package tv.vhx.video

import android.media.MediaCodec
import androidx.appcompat.app.AlertDialog
import com.valrebex.player.controls.ContinuousPopupView
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.live.VHXLiveStreamPlaybackFailedException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.Video
import tv.vhx.extension.hideThumb
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.showThumb
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.util.download.isSubtitlesRelated
import tv.vhx.util.imaging.ImageHelper

/**
 * Keeps no state of its own; each callback reads and writes fields of fragment.
 */
class VideoDetailFragmentControlsListener(internal val fragment: VideoDetailFragment) : VimeoPlayerControls.VimeoPlayerControlsListener {

    override fun setupContinuousPopupForNextMedia(continuousPopupView: ContinuousPopupView) {
        // Only the first up-next item is used; if the adapter is null or the list is empty, the
        // popup is left unconfigured.
        val nextVideo = fragment.videoPagerAdapter?.upNextItems?.firstOrNull()
        if (nextVideo != null) {
            continuousPopupView.setTitle(nextVideo.name)

            ImageHelper.load(continuousPopupView.thumbnailImageView, nextVideo.thumbnail.small)

            continuousPopupView.setOnRemainingTimeUpdatedListener(
                    VideoDetailFragmentNextMediaCountdown(this, continuousPopupView))
        }
    }

    override fun onSubtitlesAvailable() {
        val videoId = fragment.video?.id
        val playbackInfo = fragment.player?.playbackInfo

        if (videoId != null && playbackInfo != null) {
            // Only the first closed-caption track is passed, together with the video id and the
            // subtitles from the playback info, so preferences can pick the track id to select.
            val closedCaption = fragment.player?.textTracks?.firstOrNull { textTrack -> textTrack.isClosedCaption }

            fragment.player?.selectedTextTrackId = VHXApplication.preferences.getTextTrackId(videoId, playbackInfo.subtitles, closedCaption)
        }
    }

    override fun onSubtitlesButtonPressed() {
        val context = fragment.context
        if (context != null) {

            // The list starts with the disable option, so it always has one more entry than there
            // are text tracks.
            val textList: MutableList<String> = mutableListOf(VHXApplication.getString(R.string.video_player_dialog_select_subtitle_disable_option_text))
            fragment.video?.id?.let { videoId ->
                val textTracks = fragment.player?.textTracks
                if (textTracks != null) {
                    for (textTrack in textTracks) {
                        textList.add(textTrack.name)
                    }

                    val closedCaption = fragment.player?.textTracks?.firstOrNull { textTrack -> textTrack.isClosedCaption }
                    val playbackInfo = fragment.player?.playbackInfo
                    // Without playback info there is no preferred id, and preselection can only
                    // come from a match with the cast manager's current track name.
                    val preferredTextTrackId = if (playbackInfo != null) VHXApplication.preferences.getTextTrackId(videoId, playbackInfo.subtitles, closedCaption) else null

                    // Position 0 is the "disabled" option, so track positions are shifted by one
                    val selectedTrackPosition = textTracks.indexOfFirst { textTrack ->
                        textTrack.id == preferredTextTrackId || textTrack.name.equals(fragment.castManager?.currentTextTrackName, ignoreCase = true)
                    } + 1

                    // Example: with tracks A, B and C, a match on C gives index 2 and position 3;
                    // with no match, indexOfFirst gives -1, so position 0 preselects the disable
                    // option.
                    val selectTrack = VideoDetailFragmentSelectSubtitle(textTracks, textList, videoId, context, this)
                    val dialog = AlertDialog.Builder(context, R.style.ThemedDialog)
                    dialog.setTitle(R.string.video_player_dialog_select_subtitle_title_text)
                            .setSingleChoiceItems(textList.toTypedArray(), selectedTrackPosition,
                                    VideoDetailFragmentDialogClickListener(
                                            VideoDetailFragmentSubtitleDialogClick(selectedTrackPosition, selectTrack, textList, videoId, context, this)))
                            .create()

                    // The dismiss helper is built from the same position, selector, list and video
                    // id as the click handler.
                    dialog.setOnDismissListener(
                            VideoDetailFragmentSubtitleDialogDismiss(selectedTrackPosition, selectTrack, textList, videoId, context, this))
                    dialog.show()
                }
            }
        }
    }


    override fun onVideoEnded(hasEnded: Boolean, playNext: Boolean) {

        // This is stored before the ended guard, so a repeated call still updates it even though
        // the rest is skipped.
        fragment.shouldGoToNextVideo = playNext

        // The ended flag makes the handling below run once until something clears it.
        if (!fragment.ended) {
            fragment.ended = true

            // In picture-in-picture mode, marking the video as ended is the only effect.
            if (!fragment.isInPictureInPictureMode) {
                fragment.video?.let {
                    resetPlayState(it)
                }

                // The fragment advances only when playNext was true and at least one up-next item
                // exists; otherwise the player is reset.
                if (fragment.shouldGoToNextVideo && !fragment.videoPagerAdapter?.upNextItems.isNullOrEmpty()) {
                    goToNextMedia()
                } else {
                    // In fixed fullscreen mode the controls are left as they are, because the
                    // screen is closed through the back press below.
                    if (!fragment.fixedFullscreenMode) {
                        fragment.player?.controls?.hideAllControls()
                    }

                    fragment.started = false
                    fragment.resetPlayer()

                    if (fragment.isFullscreen) {
                        fragment.player?.toggleFullscreen()
                    }

                    if (fragment.fixedFullscreenMode) {
                        fragment.activity?.onBackPressed()
                    }
                }
            }
        }
    }

    override fun onFullscreen(fullscreen: Boolean) {
        fragment.refreshLayout(fullscreen)
        fragment.comment_box?.hideKeyboard()
    }

    override fun goToNextMedia() {
        fragment.videoPagerAdapter?.upNextItems?.getOrNull(0)?.let {
            val upNextVideoId = it.id
            val upNextCollectionId = it.upNextCollection?.id
            fragment.goToVideo(upNextVideoId, upNextCollectionId, autoPlay = true)
        }
    }

    override fun goToPreviousMedia() {
        // The popped entry is destructured into a video id and a collection id; unlike
        // goToNextMedia, no autoPlay argument is passed.
        val (previousVideoId, previousCollectionId) = fragment.videoHistoryBackStack.pop()
        fragment.goToVideo(previousVideoId, previousCollectionId)
    }

    override fun onControlsVisibilityChanged(isShowing: Boolean) {
        val isDisplayingAd = fragment.player?.isDisplayingAd() == true
        val isLiveStream = fragment.video?.isLiveStream() == true

        // Because && binds tighter than ||, a visible error view makes showControls true even in
        // picture-in-picture mode or with the controls hidden.
        val showControls = !fragment.isInPictureInPictureMode && isShowing || fragment.video_error_view?.isShown == true


        // The minimize button shows in fixed fullscreen mode, or whenever the view is not
        // fullscreen.
        fragment.video_top_bar?.setMinimizeButtonVisible(showControls && (fragment.fixedFullscreenMode || !fragment.isFullscreen))
        fragment.video_top_bar?.setActionButtonsVisible(showControls && !isDisplayingAd)
        fragment.video_top_bar?.setTitleVisible(showControls && isLiveStream && fragment.isFullscreen && !isDisplayingAd)

        // Seek bar thumb is only shown with visible controls on loaded, non-live videos
        if (fragment.isInPictureInPictureMode || !isShowing || fragment.isLoadingVideo || isLiveStream) {
            fragment.outer_seek_bar?.hideThumb()
        } else {
            fragment.outer_seek_bar?.showThumb()
        }
    }

    override fun onError(ex: Exception) {

        // An access error is detected only by "403" appearing in the exception message.
        if (ex.message?.contains("403") == true) {
            fragment.updateUserPermission()
            fragment.video_top_bar?.setMinimizeButtonVisible(true)
            // Without a parent purchase id the player is torn down and the method returns; with
            // one, the purchase dialog opens and execution continues to the checks below.
            if (fragment.getParentPurchaseId() == null) {
                fragment.homeActivity?.launchAccessGate(LaunchAnimation.SLIDE)
                fragment.homeActivity?.requestVHXPlayerService(VideoDetailFragmentForbiddenDestroyPlayer)
                fragment.started = false
                fragment.resetPlayer()
                return
            } else {
                fragment.homeActivity?.closeVideoAndOpenPurchaseDialog()
            }
        }

        // Errors during live playback are ignored unless the live stream itself failed.
        val vimeoPlayer = fragment.player

        if (vimeoPlayer?.playbackInfo?.isLive == true && ex !is VHXLiveStreamPlaybackFailedException) {
            return
        }

        AnalyticsClient.logException(ex)

        // The saved track id is cleared so that the reload does not select the failing track
        // again, and playback restarts from the current timecode.
        if (vimeoPlayer?.playbackInfo != null && ex.isSubtitlesRelated()) {
            val videoId = vimeoPlayer.playbackInfo.videoId
            videoId.let { VHXApplication.preferences.setTextTrackId(it, null) }
            VHXApplication.showToast(R.string.video_player_load_subtitles_error)
            val newPlaybackInfo = PlaybackInfo.Builder(vimeoPlayer.playbackInfo)
                    .setInitialTime(vimeoPlayer.currentTimecode)
                    .build()
            vimeoPlayer.loadVideo(newPlaybackInfo)
            vimeoPlayer.startPlayback()
        } else if (ex.cause !is MediaCodec.CryptoException) {
            fragment.showErrorMessage(ex)
        }
    }

    /**
     * Called from onVideoEnded; if the fragment has no activity, nothing runs.
     */
    fun resetPlayState(video: Video) {
        // Changes to the UI must run in main thread.
        fragment.activity?.runOnUiThread(VideoDetailFragmentResetPlayState(this, video))
    }

}
