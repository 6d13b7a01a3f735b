/*
 * Runs the detail-screen setup for one emission of a video. It first sets access, autoplay and
 * fullscreen on the fragment, then calls the injected per-section setups. The title is refreshed
 * on every call. The top bar, comment box, purchase button, thumbnail and playback start run only
 * when firstEmission is true. Subtitle, tags, description and cast and crew wait until
 * loadUpNextAndSetupPager runs its callback.
 */
package tv.vhx.video

import android.os.Bundle
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.PurchaseManager

internal class VideoDetailFragmentVideoSetup(
    private val fragment: VideoDetailFragment,
    private val video: Video,
    private val args: Bundle?,
    private val setupTitle: (Video) -> Any?,
    private val firstEmission: Boolean,
    private val setupTopBar: VideoDetailFragmentTopBarSetup,
    private val setupSubtitle: (Video) -> Any?,
    private val setupTags: (Video) -> Any?,
    private val setupDescription: VideoDetailFragmentDescriptionSetup,
    private val setupCastAndCrew: VideoDetailFragmentCastAndCrewSetup,
    private val setupThumbnail: VideoDetailFragmentThumbnailSetup,
) : () -> Unit {

    override fun invoke() {
        // Access comes from the parent purchase when there is one; otherwise it comes from the
        // video's own permission.
        val hasAccess = fragment.getParentPurchaseId()?.let { parentId ->
            PurchaseManager.hasAccess(parentId)
        } ?: PermissionManager.hasPermission(video)

        // A null bundle gives false. An argument that is absent falls back to the user's autoplay
        // preference.
        fragment.autoPlay = hasAccess && args?.getBoolean(
                "VideoDetail.autoplay",
                VHXApplication.preferences.autoplay
        ) == true
        // Playing this same video on Chromecast turns autoPlay on even without access.
        fragment.autoPlay = fragment.autoPlay || fragment.isVideoPlayingOnChromecast(
                video.id
        )

        // This must follow the final autoPlay value. Fullscreen needs autoPlay, the fullscreen
        // argument and no Chromecast connection.
        fragment.shouldGoFullscreen = fragment.autoPlay &&
                args?.getBoolean(
                        "VideoDetail.fullscreen",
                        false
                ) == true && !fragment.isConnectedToChromecast()

        setupTitle(video)

        if (firstEmission) { // The remaining setup runs on the first emission only.
            setupTopBar(video)
            fragment.setupCommentBox()
            fragment.setupPurchaseButton()

            // Load the next video and setup the dynamic fragments in the pager. Then finish the
            // setup process for the current video.
            fragment.loadUpNextAndSetupPager {
                setupSubtitle(video)
                setupTags(video)
                setupDescription(video)
                setupCastAndCrew(video)
            }

            if (!fragment.fixedFullscreenMode) {
                setupThumbnail(video)
            }

            if (fragment.fixedFullscreenMode || fragment.autoPlay) {
                // Automatically start the video.
                fragment.hidePlayButton(false)
                fragment.setPlayWhenReady(true)
            } else {
                // Without access, a fullscreen request still sets play-when-ready even though
                // autoPlay is off.
                if (args?.getBoolean(
                        "VideoDetail.fullscreen",
                        false
                    ) == true && !hasAccess
                ) {
                    fragment.setPlayWhenReady(true)
                }
            }
        }
    }
}
