package tv.vhx.video

import android.os.Bundle
import tv.vhx.api.models.video.Video
import tv.vhx.util.Branded

/**
 * Sets up the video top bar. No-op if the top bar is not available.
 */
internal class VideoDetailFragmentTopBarSetup(
    private val fragment: VideoDetailFragment,
    private val args: Bundle?
) : (Video) -> Unit? {

    override fun invoke(video: Video): Unit? = fragment.video_top_bar?.run {
        setTitle(video.name)

        val parentPurchaseId = fragment.getParentPurchaseId()
        // The watchlist button is disabled in fixed fullscreen mode and for videos reached through
        // a parent purchase.
        setWatchListButtonEnabled(!fragment.fixedFullscreenMode && parentPurchaseId == null)

        // Disable syncing if fixed fullscreen or live stream.
        setSyncButtonEnabled(!(video.isLiveStream || fragment.fixedFullscreenMode))

        // Minimize shows in fixed fullscreen mode, or whenever the screen is not going fullscreen.
        setMinimizeButtonVisible(fragment.fixedFullscreenMode || !fragment.shouldGoFullscreen)

        setSyncButtonVisible(!(fragment.hideTopControls || video.isLiveStream))
        setVideo(video, fragment.getParentCollectionId(video), parentPurchaseId)

        // The watchlist button shows only if the arguments, hidden top controls and fixed
        // fullscreen mode all allow it; otherwise it is hidden.
        if (!(args?.getBoolean(VideoDetailFragment.NO_WATCHLIST_EXTRA) == true || fragment.hideTopControls || fragment.fixedFullscreenMode)) {
            setWatchlistButtonSelected(fragment.productApiClient.myListManager.isOnMyList(video))
        } else {
            setWatchlistButtonVisible(false)
        }

        // Hide the share button if requested by the arguments, and always for kids branding
        val hideShare = args?.getBoolean(VideoDetailFragment.NO_SHARE_EXTRA, false) == true || Branded.madeForKids
        setShareButtonEnabled(!hideShare)

        setActionButtonsVisible(true)
    }
}
