package com.valrebex.player.core

import com.google.android.exoplayer2.Format
import java.util.Locale

object TextTrackFactory {

    private const val CC_SUFFIX = "CC"

    /**
     * Parse closed captions
     *
     * @param closedCaptions The [List] of [Format]s containing Close Caption information
     * @return A [List] of [TextTrack]s
     */
    fun parseClosedCaptions(closedCaptions: List<Format>): List<TextTrack> {
        return closedCaptions.mapIndexed { index, format ->
            if (closedCaptions.size > 1) {
                // With several tracks each label must differ, so a missing language falls back to
                // a 1-based number; the third track becomes "CC 3".
                val label = if (format.language == null) "$CC_SUFFIX ${index + 1}" else "${format.language} [$CC_SUFFIX]"
                TextTrack(format.id ?: "", label, format)
            } else {
                TextTrack(format.id ?: "", CC_SUFFIX, format)
            }
        }
    }

    /**
     * Parse subtitles
     *
     * @param subtitles The [List] of [Format]s containing subtitle information
     * @return A [List] of [TextTrack]s
     */
    fun parseSubtitles(subtitles: List<Format>): List<TextTrack> {
        return subtitles.map {
            // Values longer than three characters are kept as the label. Shorter ones are treated
            // as language codes and expanded to an English display name, and a null language is
            // passed as an empty code.
            val label = it.language?.takeIf { language -> language.length > 3 }
                ?: Locale(it.language ?: "").getDisplayLanguage(Locale.US)
            TextTrack(it.id ?: "", label, it)
        }
    }
}
