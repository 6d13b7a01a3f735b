/*
 * Fills the cast and crew list from a video, or clears the current metadata adapter when the video
 * has neither, so the list keeps no names from an earlier video.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Video
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.video.metadata.MetadataAdapter

/**
 * Sets up the cast and crew recycler view for a video.
 */
internal class VideoDetailFragmentCastAndCrewSetup(
    private val fragment: VideoDetailFragment
) : (Video) -> Unit {

    override fun invoke(video: Video) {
        // One non-empty list, cast or crew, is enough to build a new adapter.
        if (video.cast.isNullOrEmpty() && video.crew.isNullOrEmpty()) {
            (fragment.metadata_cast_and_crew?.adapter as? MetadataAdapter)?.clear()
        } else {
            fragment.metadata_cast_and_crew?.apply {
                adapter = MetadataAdapter(video.cast, video.crew) { metadata, _ ->
                    fragment.showMetadataSearch(metadata)
                }
                layoutManager = SafeLinearLayoutManager(context)
                isNestedScrollingEnabled = false
            }
        }
    }
}
