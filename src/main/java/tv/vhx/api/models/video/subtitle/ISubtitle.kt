/*
 * Declares shared subtitle fields and a default conversion to the player's subtitle using the
 * remote SRT and VTT hrefs.
 */
package tv.vhx.api.models.video.subtitle

interface ISubtitle {
    var id: Long
    var videoId: Long
    var label: String?
    var language: String?
    var languageCode: String?
    var kind: String?
    var links: SubtitleLinks?

    fun toSubtitle(): com.valrebex.player.core.Subtitle {
        return com.valrebex.player.core.Subtitle(label, links?.srt?.href, links?.vtt?.href).apply {
            // Falls back to the language when no language code is set.
            languageCode = this@ISubtitle.languageCode ?: this@ISubtitle.language
        }
    }
}
