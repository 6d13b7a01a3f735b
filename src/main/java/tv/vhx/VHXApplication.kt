/*
 * At creation, the application fills the companion's process-wide state: the context, the
 * preferences, the local database, the player client and the analytics libraries. The companion
 * gives static access to resources, toasts, version and install source. It also holds session-wide
 * actions: signing out, restarting and contacting support. Everything in the companion reads
 * context or preferences, so none of it may be used before onCreate has run.
 */
package tv.vhx

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.valrebex.player.vhx.VHXClient
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.local.VimeoOttDatabase
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.util.Device
import kotlin.system.exitProcess

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Both context and preferences are lateinit. Reading either before this point throws
        // UninitializedPropertyAccessException.
        context = this
        preferences = VHXPreferences(this)
        VimeoOTTLocalStorage.database = VimeoOttDatabase.create(this)
        // initPlayerClient reads the access token and base URL from preferences, so it must come
        // after the preferences are created.
        initPlayerClient()
        AnalyticsClient.initLibraries()
    }

    companion object {

        private const val QA_SERVER = "vhxqa1.com"
        private const val AMAZON_APP_STORE = "com.amazon.venezia"

        lateinit var context: Context

        lateinit var preferences: VHXPreferences

        val res: Resources
            get() = context.resources

        /**
         * The handler is created on first use and posts work to the main thread.
         */
        val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

        /**
         * The package manager can report a null version name, which becomes an empty string here.
         */
        val versionName: String
            get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

        /**
         * This is true only when the recorded installer package is the Amazon Appstore's.
         */
        @Suppress("DEPRECATION")
        val wasInstalledFromAmazon: Boolean
            get() = context.packageManager.getInstallerPackageName(context.packageName) == AMAZON_APP_STORE

        fun getString(@StringRes id: Int): String = context.getString(id)

        @Suppress("DEPRECATION")
        fun getColor(@ColorRes id: Int): Int = res.getColor(id)

        fun showToast(@StringRes message: Int) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

        fun showToast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

        /**
         * The QA server is detected by a substring match on the stored base URL.
         */
        fun isUsingQaServer(): Boolean = preferences.baseUrl.contains(QA_SERVER)

        fun getDisplayVersion(): String = context.getString(R.string.general_app_version_text, versionName)

        /**
         * Points the player library at the API with the signed-in customer's token.
         */
        fun initPlayerClient() {
            // VHXClient receives a lambda it can call to get a refreshed access token from
            // RestClient.
            VHXClient.initWithAccessToken(preferences.accessToken, preferences.baseUrl) { RestClient.refreshAccessToken() }
        }

        /**
         * Forgets the signed-in customer.
         */
        fun signOut() {
            preferences.signOut()
            preferences.subscriptionStatus = SubscriptionStatus.NONE
            VimeoOTTApiClient.clearLeaseCache()
            // The player client is initialised again after the stored tokens are removed, so it
            // now holds no token.
            initPlayerClient()
        }

        /**
         * Starts the app again from its launch screen.
         */
        fun restart(activity: Activity) {
            // a TV starts from its LEANBACK_LAUNCHER activity
            context.packageManager.run {
                // If no launch intent exists, nothing is started, but the current activity is
                // still finished.
                if (Device.isTv()) getLeanbackLaunchIntentForPackage(context.packageName) else getLaunchIntentForPackage(context.packageName)
            }?.let {
                // NEW_TASK together with CLEAR_TASK drops the existing back stack, so the launch
                // screen is the only activity left.
                activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            activity.finish()
        }

        /**
         * Starts the app again in a new process, so that changed settings apply from the start.
         */
        fun fullRestart(activity: Activity) {
            restart(activity)
            // The process is killed right after the launch intent is sent. When the activity
            // starts, Android creates a new process, and Application.onCreate runs again.
            exitProcess(0)
        }

        /**
         * Writes to support by e-mail.
         */
        fun openZendeskActivityOrEmail(context: Context) {
            // ACTION_SENDTO with a mailto URI limits the choice to e-mail apps. The app name goes
            // in as the subject.
            val email = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${getString(R.string.branded_support_email)}"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            // With no app able to handle the intent, a toast is shown instead of letting
            // startActivity throw ActivityNotFoundException.
            if (email.resolveActivity(context.packageManager) != null) {
                context.startActivity(email)
            } else {
                showToast(R.string.general_errors_no_email_app_error)
            }
        }
    }
}
