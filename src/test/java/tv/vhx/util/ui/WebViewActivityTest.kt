package tv.vhx.util.ui

import android.app.Activity
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    @Test
    fun launchingForAnAddressShowsThatPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        WebViewActivity.launchFor(activity, "https://example.vhx.tv/privacy")

        val intent = shadowOf(activity).nextStartedActivity
        // The recorded intent is used to build a real WebViewActivity.
        val webViewActivity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = webViewActivity.findViewById<WebView>(R.id.web_view)!!
        // ShadowWebView records the URL it was asked to load, without any network.
        assertEquals("https://example.vhx.tv/privacy", shadowOf(webView).lastLoadedUrl)
    }
}
