/*
 * Exercises two preference stores directly through VHXApplication.preferences: the per-video
 * chosen text track, which getTextTrackId returns only while the given subtitle list or captions
 * track still carries that id, and per-purchase access flags with their count.
 */
package tv.vhx

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.util.MimeTypes
import com.valrebex.player.core.Subtitle
import com.valrebex.player.core.TextTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VHXPreferencesTest {

    /**
     * A getter, so each use reads the application's current preferences object instead of one
     * captured when the test class is built.
     */
    private val preferences
        get() = VHXApplication.preferences

    @Test
    fun chosenTextTrackHoldsOnlyWhileTheVideoHasIt() {
        val english = Subtitle("English", "https://api/subtitles/1.srt", "https://api/subtitles/1.vtt")
        val captions = TextTrack("cc", "CC", Format.Builder().setId("cc").setSampleMimeType(MimeTypes.APPLICATION_CEA608).build())

        preferences.setTextTrackId(102, "https://api/subtitles/1.vtt")
        assertEquals("https://api/subtitles/1.vtt", preferences.getTextTrackId(102, listOf(english), null))
        // Same video, but neither the empty subtitle list nor the captions track has the stored
        // vtt url, so null comes back.
        assertNull(preferences.getTextTrackId(102, emptyList(), captions))
        // Video 101 never had a track set, so the stored choice is keyed by video id.
        assertNull(preferences.getTextTrackId(101, listOf(english), null))

        preferences.setTextTrackId(102, "cc")
        assertEquals("cc", preferences.getTextTrackId(102, listOf(english), captions))
    }

    @Test
    fun purchaseAccessIsCountedPerPurchase() {
        preferences.setPurchaseAccess(500, true)
        preferences.setPurchaseAccess(501, true)
        // Access for 501 is set to false after being true. Afterwards the count is 1 and 501 reads
        // false, so a purchase set to false is not counted.
        preferences.setPurchaseAccess(501, false)

        assertEquals(1, preferences.purchasesCount())
        assertEquals(true, preferences.getPurchaseAccess(500))
        assertEquals(false, preferences.getPurchaseAccess(501))
    }
}
