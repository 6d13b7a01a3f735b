/*
 * Fills the tags section. With no tags, both tag views are hidden. Otherwise each tag becomes a
 * span that runs TagClickAction on click. The spans are joined into tags_metadata, and both views
 * are shown.
 */
package tv.vhx.video

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.View

import tv.vhx.api.models.video.Video
import tv.vhx.util.ClickableTextSpan

internal class VideoDetailFragmentTagsSetup(val fragment: VideoDetailFragment) : (Video) -> Unit {
    override fun invoke(video: Video) {
        if (video.getTags().isNullOrEmpty()) {
            fragment.tags_metadata_title?.visibility = View.GONE
            fragment.tags_metadata?.visibility = View.GONE
        } else {
            fragment.tags_metadata_title?.visibility = View.VISIBLE

            val tagSpans = arrayListOf<CharSequence>()
            video.getTags()?.forEach { tag ->
                val span = ClickableTextSpan(TagClickAction(tag, this))
                val formattedTagUrl = SpannableString(tag.name)
                formattedTagUrl.setSpan(span, 0, formattedTagUrl.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                tagSpans += formattedTagUrl
            }

            // joinTo separates tags with ", " and keeps their spans, so "Drama" and "Noir" become
            // "Drama, Noir" with each name tappable.
            fragment.tags_metadata?.apply {
                text = SpannedString(tagSpans.joinTo(SpannableStringBuilder()))
                // Without LinkMovementMethod, the TextView would not dispatch taps to the
                // clickable spans.
                movementMethod = LinkMovementMethod.getInstance()
                visibility = View.VISIBLE
            }
        }
    }
}
