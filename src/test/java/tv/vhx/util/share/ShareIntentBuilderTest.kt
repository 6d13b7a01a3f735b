package tv.vhx.util.share

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoLinks

@RunWith(RobolectricTestRunner::class)
class ShareIntentBuilderTest {

    @Test
    fun sharingAVideoOffersItsTitleAndPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val video = Video().apply {
            setName("Episode 1")
            links = VideoLinks(videoPage = "https://example.vhx.tv/videos/episode-1")
        }

        ShareIntentBuilder().buildForVideo(activity, video).show()

        // show() starts a chooser around the send intent. Robolectric records it instead of
        // launching it.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33 in favour of the overload that
        // takes a class.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("Episode 1", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("https://example.vhx.tv/videos/episode-1", share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
