package tv.vhx.video

import android.view.View

import tv.vhx.api.models.video.Video

internal class VideoDetailFragmentTitleSetup(val fragment: VideoDetailFragment) : (Video) -> Unit {
    override fun invoke(video: Video) {
        // The parent title changes only when the video has a canonical collection; the two titles
        // at the end always update.
        video.getCanonicalCollection()?.let { canonicalCollection ->
            // set parent title from the parent collection, or from the metadata
            fragment.metadata_parent_title?.apply {
                // The parent collection's name wins; the metadata's parent name is used only when
                // that name is null.
                val name = canonicalCollection.parent?.name
                    ?.takeIf { canonicalCollection.parent != null }
                    ?: video.getMetadata()?.parentName
                text = name
            }

            // make season text tappable if parent collection exists
            canonicalCollection.parent?.id?.let {
                fragment.metadata_parent_title
                    ?.setOnClickListener(TitleClickListener(it, canonicalCollection, this, video))
            }

            // show parent title only if not blank
            fragment.metadata_parent_title?.let { parentTitleView ->
                when (parentTitleView.text.isNullOrBlank()) {
                    true -> parentTitleView.visibility = View.GONE
                    false -> parentTitleView.visibility = View.VISIBLE
                }
            }
        }
        fragment.video_info_title?.text = video.name
        fragment.collapsed_title?.text = video.name
    }
}
