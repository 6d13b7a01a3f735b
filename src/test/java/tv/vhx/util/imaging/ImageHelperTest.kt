package tv.vhx.util.imaging

import android.graphics.drawable.Drawable
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class ImageHelperTest {

    private val api = ApiReplacement()

    @After
    fun stop() = api.stop()

    /**
     * Waits up to 10 s for the callback while idling the main looper. single() fails when no
     * result came or more than one did.
     */
    private fun load(url: String): Drawable? {
        val results = mutableListOf<Drawable?>()
        ImageHelper.load(object : ImageHelper.BitmapTarget(VHXApplication.context) {
            override fun onBitmapLoaded(bitmapDrawable: Drawable?) {
                results += bitmapDrawable
            }
        }, url)
        val deadline = System.currentTimeMillis() + 10_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return results.single()
    }

    @Test
    fun aTargetGetsTheImageOrNullWhenItCannotLoad() {
        assertNotNull(load("${api.server.baseUrl()}/media/thumbnail.jpg"))
        // A path the server lacks still calls the target once, with null.
        assertNull(load("${api.server.baseUrl()}/media/missing.jpg"))
    }
}
