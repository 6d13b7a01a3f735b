/*
 * Checks how TextTrackFactory names text tracks from ExoPlayer formats. Subtitles take their
 * language's English name, keep a code that is not a known language as it is, and get empty name
 * and id when both are null. A single closed caption track is just "CC"; when there are several,
 * each is numbered or tagged with its language.
 */
package com.valrebex.player.core

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.util.MimeTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextTrackFactoryTest {

    /**
     * Formats default to WebVTT subtitles.
     */
    private fun format(id: String?, language: String?, mimeType: String = MimeTypes.TEXT_VTT) =
        Format.Builder().setId(id).setLanguage(language).setSampleMimeType(mimeType).build()

    @Test
    fun subtitlesAreLabelledWithTheirLanguageInEnglish() {
        val tracks = TextTrackFactory.parseSubtitles(
            listOf(format("a", "en"), format("b", "spa"), format("c", "klingon"), format(null, null)))

        assertEquals(listOf("English", "Spanish", "klingon", ""), tracks.map { it.name })
        assertEquals(listOf("a", "b", "c", ""), tracks.map { it.id })
    }

    @Test
    fun closedCaptionsAreNumberedOrLabelledWithTheirLanguageWhenThereAreSeveral() {
        val single = TextTrackFactory.parseClosedCaptions(listOf(format("cc", "en", MimeTypes.APPLICATION_CEA608)))
        assertEquals(listOf("CC"), single.map { it.name })
        assertTrue(single.single().isClosedCaption)

        val several = TextTrackFactory.parseClosedCaptions(
            listOf(format("1", null, MimeTypes.APPLICATION_CEA608), format("2", "es", MimeTypes.APPLICATION_CEA708)))
        // The first has no language and becomes CC 1; the second has one and becomes es [CC].
        assertEquals(listOf("CC 1", "es [CC]"), several.map { it.name })
    }
}
