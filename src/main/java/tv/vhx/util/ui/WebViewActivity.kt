/*
 * Activity that opens the URL passed by launchFor in a web view that fills its layout.
 */
package tv.vhx.util.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.R
import tv.vhx.extension.applyTheme

/**
 * Shows a web page (the branding's privacy policy, terms of service) inside the app.
 */
class WebViewActivity : AppCompatActivity() {

    companion object {

        private const val EXTRA_URL = "url"

        fun launchFor(context: Context, url: String) {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the window and views are created with
        // it.
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        findViewById<WebView>(R.id.web_view)?.apply {
            // A plain WebViewClient keeps link taps inside this web view instead of handing them
            // to a browser.
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        }
    }
}
