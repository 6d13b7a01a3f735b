/*
 * Makes the thumbnail visible and loads its medium image asynchronously. When the bitmap arrives,
 * the code either completes the fragment's postponed enter transition or fades the image in. On
 * both paths the play button is shown only when autoplay is off. Returns null when the thumbnail
 * view is absent.
 */
package tv.vhx.video

import android.graphics.drawable.Drawable
import android.view.View
import tv.vhx.api.models.video.Video
import tv.vhx.extension.scheduleStartPostponedTransition
import tv.vhx.util.imaging.ImageHelper

/**
 * Sets up the video thumbnail view. No-op if the view is not available.
 */
internal class VideoDetailFragmentThumbnailSetup(
    private val fragment: VideoDetailFragment
) : (Video) -> Unit? {

    override fun invoke(video: Video): Unit? = fragment.video_thumbnail?.run {
        visibility = View.VISIBLE

        ImageHelper.load(object : ImageHelper.BitmapTarget(context) {
            override fun onBitmapLoaded(bitmapDrawable: Drawable?) {
                if (fragment.postponedEnterAnimation) {
                    fragment.scheduleStartPostponedTransition(this@run)
                    setImageDrawable(bitmapDrawable)
                    // The flag is cleared after the first load, so any later load takes the
                    // fade-in path.
                    fragment.postponedEnterAnimation = false

                    if (!fragment.autoPlay) {
                        // Show the play button.
                        fragment.showPlayButton()
                    }
                } else {
                    setImageDrawable(bitmapDrawable)
                    // The fade runs over 200 ms, and the play button appears only once it ends.
                    animate().alpha(1.0f).setDuration(200)
                        .withStartAction { visibility = View.VISIBLE }
                        .withEndAction {
                            if (!fragment.autoPlay) {
                                fragment.showPlayButton()
                            }
                        }
                        .start()
                }
            }
        }, video.thumbnail.medium)
    }
}
