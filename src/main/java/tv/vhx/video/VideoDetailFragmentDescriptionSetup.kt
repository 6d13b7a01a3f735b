/*
 * Shows or hides the expandable description for a video and links its collapsed and expanded
 * states to the metadata container and the "view less" label. When the view is always expanded,
 * the description and metadata appear at once. Otherwise the description starts at three lines,
 * and the state-change callback toggles the metadata and the label. A video with no description
 * text but some tags, cast or crew still shows the view, so its metadata can be reached.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.api.models.item.getDescriptionHtml
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.video.Video

/**
 * Sets up the description view for a video.
 */
internal class VideoDetailFragmentDescriptionSetup(
    private val fragment: VideoDetailFragment
) : (Video) -> Unit {

    override fun invoke(video: Video) {
        val noDescription = video.getDescriptionPlainText().isBlank()

        val atDefaultSize = fragment.video_expandable_description?.alwaysExpanded == true
        // Tags, cast or crew each count as metadata; all three must be null or empty for this to
        // be false.
        val hasMetadata = !(video.tags.isNullOrEmpty() &&
                video.cast.isNullOrEmpty() && video.crew.isNullOrEmpty())

        if (noDescription && !hasMetadata) {
            // No description or metadata provided, hide the video description view.
            fragment.video_expandable_description?.visibility = View.GONE
            fragment.view_less_textview?.visibility = View.GONE
        } else {
            fragment.video_expandable_description?.apply {
                // The text is ellipsized only when the view can collapse and there is metadata to
                // reveal below it.
                setEllipsizeAlways(!atDefaultSize && hasMetadata)
                setDescriptionHtml(video.getDescriptionHtml())
                visibility = View.VISIBLE

                if (atDefaultSize) {
                    // Always display the video description at its full size immediately..
                    fragment.metadata_container?.visibility = View.VISIBLE
                    fragment.view_less_textview?.visibility = View.GONE
                } else {
                    // Configure to change between descriptions depending on state of the view.
                    maxLines = 3
                    setOnViewStateChange { showMore ->
                        if (showMore) {
                            // With no text, the description view hides itself once expanded,
                            // leaving only the metadata and the "view less" label; collapsing
                            // shows it again.
                            if (noDescription)
                                visibility = View.GONE

                            fragment.view_less_textview?.visibility = View.VISIBLE
                            fragment.metadata_container?.visibility = View.VISIBLE
                        } else {
                            if (noDescription)
                                visibility = View.VISIBLE

                            fragment.view_less_textview?.visibility = View.GONE
                            fragment.metadata_container?.visibility = View.GONE
                        }
                    }

                    fragment.view_less_textview?.setOnClickListener {
                        // Tapping "view less" resets the description view.
                        fragment.video_expandable_description?.resetDescriptionView()
                    }
                }
            }
        }
    }
}
