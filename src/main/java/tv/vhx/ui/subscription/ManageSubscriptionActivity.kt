/*
 * Shows the subscription status stored in the app's preferences, with a button that opens the
 * store's subscriptions page for this app's package.
 */
package tv.vhx.ui.subscription

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.applyTheme

/**
 * The customer's subscription: its status, and the store's page where it is changed or cancelled.
 */
class ManageSubscriptionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
        setContentView(R.layout.activity_manage_subscription)
        // The enum name is lower-cased into the status string, e.g. EXPIRED becomes "expired".
        findViewById<TextView>(R.id.manage_subscription_status)?.text =
            getString(R.string.manage_subscription_status_text, VHXApplication.preferences.subscriptionStatus.name.lowercase())
        findViewById<Button>(R.id.manage_subscription_store_button)?.setOnClickListener {
            // The package name is appended as the query value, so the store page opens on this
            // app's subscription.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_SUBSCRIPTIONS_URL + packageName)))
        }
    }

    private companion object {
        const val STORE_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions?package="
    }
}
