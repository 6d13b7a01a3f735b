/*
 * Builds the video detail subtitle in order: season and episode labels or a duration, clickable
 * genres, the first rating, a scheduled time for pending live streams, and the first release date.
 * Pieces go into subtitleInfos and are joined into video_info_subtitle. collapsedSubtitleInfos
 * holds only season and episode for collapsed_subtitle. Genre and season spans respond to taps
 * only because LinkMovementMethod is installed.
 */
package tv.vhx.video

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod

import java.text.SimpleDateFormat

import tv.vhx.R
import tv.vhx.api.models.video.LiveStatus
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDuration
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.DateUtils

internal class VideoDetailFragmentSubtitleSetup(val fragment: VideoDetailFragment) : (Video) -> Unit {
    override fun invoke(video: Video) {
        val subtitleInfos = arrayListOf<CharSequence>()
        val collapsedSubtitleInfos = arrayListOf<String>()
        val seasonNumber = video.getMetadata()?.seasonNumber
        if (seasonNumber != null) {
            SpannableString("${fragment.getString(R.string.general_item_detail_season_text)} $seasonNumber").apply {
                collapsedSubtitleInfos.add(this.toString())

                // Detect parent collection
                val hasSeasonCollection = video.getCanonicalCollection()?.parent != null
                if (hasSeasonCollection) {
                    val clickableSpan = ClickableTextSpan(ParentTitleClickAction(this@VideoDetailFragmentSubtitleSetup))
                    // Spanning 0 to length makes the whole "Season 2" label tap through to the
                    // parent title's click handler.
                    setSpan(clickableSpan, 0, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                subtitleInfos += this

                // Episode is read only inside the season branch, so an episode number without a
                // season is never shown.
                video.getMetadata()?.episodeNumber?.let { episodeNumber ->
                    SpannableString("${fragment.getString(R.string.general_item_detail_episode_text)} $episodeNumber").apply {
                        subtitleInfos += this
                        collapsedSubtitleInfos.add(this.toString())
                    }
                }
            }
        } else if (video.getDuration().seconds > 0) {
            // Duration is used only when there is no season and it exceeds zero seconds.
            video.formattedDuration?.let {
                subtitleInfos += it
            }
        }

        video.getGenres()?.let { genres ->
            genres.forEach { genre ->
                val span = ClickableTextSpan(GenreClickAction(genre, this, subtitleInfos))
                val formattedGenre = SpannableString(genre.name)
                formattedGenre.setSpan(span, 0, formattedGenre.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                subtitleInfos += formattedGenre
            }
        }
        // Only the first non-null rating is shown; for example, ratings [null, "PG", "R"] yield
        // "PG".
        video.getRatings()?.mapNotNull {
            it.rating
        }?.firstOrNull()?.let { rating ->
            subtitleInfos += rating
        }
        if (video.isLiveStream() && video.getLiveStatus() == LiveStatus.PENDING) {
            video.getScheduledAt()?.let { scheduledAt ->
                val formattedDate = "${fragment.getString(R.string.video_player_live_event_scheduled_text)} ${DateUtils.getFormattedDateTime(scheduledAt, true)}"
                subtitleInfos += formattedDate
            }
        }
        video.getReleaseDates()?.firstOrNull()?.let { releaseDate ->
            releaseDate.date?.let { date ->
                val formatter = SimpleDateFormat.getDateInstance()
                // The date goes through java.sql.Date.valueOf and is formatted in the default
                // locale's medium date style.
                subtitleInfos += formatter.format(java.sql.Date.valueOf(date))
            }
        }

        // An empty, non-live video falls back to its duration or an empty string, and no link
        // movement is set because nothing in it is clickable.
        if (subtitleInfos.isEmpty() && !video.isLiveStream()) {
            subtitleInfos += video.formattedDuration ?: ""
        } else {
            fragment.video_info_subtitle?.movementMethod = LinkMovementMethod.getInstance()
        }

        fragment.video_info_subtitle?.apply {
            // joinTo separates items with ", " and keeps their spans, for example "Season 2,
            // Episode 5, Drama, PG".
            text = SpannedString(subtitleInfos.joinTo(SpannableStringBuilder()))
        }
        // For example, "Season 2, Episode 5"; the result is empty when there is no season.
        fragment.collapsed_subtitle?.text = collapsedSubtitleInfos.joinToString()
    }
}
