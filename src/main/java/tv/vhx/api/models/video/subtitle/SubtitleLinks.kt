package tv.vhx.api.models.video.subtitle

import tv.vhx.api.models.Link

/**
 * Model class for subtitle links: srt, vtt.
 */
data class SubtitleLinks(
        var srt: Link? = null,
        var vtt: Link? = null
)
