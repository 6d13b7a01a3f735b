/*
 * Decides whether to show the update prompt, using a minimum version fetched from the site
 * configuration. The first call to shouldStartSession starts an asynchronous fetch and usually
 * returns false, because requiredVersion is still null; the prompt can appear on a later check.
 * requiredVersion and isRequested are written from the io callback and read elsewhere, hence
 * @Volatile. A failed fetch clears isRequested, so the next check tries again. Dismissing the
 * prompt stores the version it asked for, so a newer required version brings the prompt back.
 */
package tv.vhx.notifications.update

import android.content.Context
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.PlatformIdentifier
import tv.vhx.notifications.AbstractNotificationManager
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.notifications.review.AppReviewManager
import tv.vhx.util.Branded

/**
 * Asks the customer to update the app when the site's Android version gate names a newer version than
 * the one installed (the site's configuration is read once a run); closing it hides it for that version.
 */
object UpdateAppVersionManager : AbstractNotificationManager() {

    private const val PREFERENCES_NAME = "updateAppVersion"
    private const val DISMISSED_VERSION_KEY = "dismissedVersion"

    private val preferences
        get() = VHXApplication.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Null until a fetch succeeds. It stays null when the configuration has no Android gate or
     * that gate has no version.
     */
    @Volatile
    internal var requiredVersion: String? = null
    /**
     * Set before the request is sent, so checks made while it is in flight do not send it again.
     */
    @Volatile
    internal var isRequested = false

    class UpdateAppVersionSession(
        notificationViewHolder: NotificationViewHolder,
        onSessionFinished: () -> Unit
    ) : NotificationSession(notificationViewHolder, onSessionFinished) {

        init {
            // Creating the session shows it, as with the review prompt.
            start()
        }

        override fun bindViewHolder(notificationViewHolder: NotificationViewHolder) {
            with(notificationViewHolder) {
                title = VHXApplication.getString(R.string.browse_notification_update_message_text)
                positiveButtonTitle = VHXApplication.getString(R.string.browse_notification_update_button)
                negativeButtonTitle = null
            }
        }

        override fun handleAction(action: NotificationViewHolder.Action) {
            if (action == NotificationViewHolder.Action.POSITIVE) {
                // Opens this app's own store page. Nothing is stored, so the prompt can return on
                // a later check while the installed version is still older.
                AppReviewManager.openStorePage(VHXApplication.context)
            } else {
                // The dismissed version itself is stored, not a flag, so only this exact required
                // version stays hidden.
                preferences.edit().putString(DISMISSED_VERSION_KEY, requiredVersion).apply()
            }
            finishSession()
        }
    }

    override val shouldStartSession: Boolean
        get() {
            requestRequiredVersion()
            // No answer yet, a failed fetch or a missing gate all mean no prompt.
            val required = requiredVersion ?: return false
            // For example, with required "7.10", installed "7.9" and nothing dismissed, the result
            // is true. After dismissal the stored "7.10" makes it false.
            return required != preferences.getString(DISMISSED_VERSION_KEY, null) &&
                isNewer(required, VHXApplication.versionName)
        }

    override fun startSession(
        notificationViewHolder: NotificationViewHolder,
        onSessionFinished: () -> Unit
    ): NotificationSession {
        return UpdateAppVersionSession(notificationViewHolder, onSessionFinished)
    }

    private fun requestRequiredVersion() {
        if (isRequested) return
        isRequested = true
        // No observeOn is applied, so the callbacks run on the io thread and only write the
        // volatile fields. The returned Disposable is not kept.
        RestClient.publicApiService().getSiteConfig(Branded.siteId.toString())
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { siteConfiguration ->
                    requiredVersion = siteConfiguration?.versionGates?.get(PlatformIdentifier.Android)?.minSsoVersion
                },
                onError = { isRequested = false }
            )
    }

    /** Whether dotted version [version] is above [installed], number by number ("7.10" is above "7.9"). */
    internal fun isNewer(version: String, installed: String): Boolean {
        // A part that is not a number counts as 0. For example, "7.1-beta" reads as [7, 0].
        val required = version.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val current = installed.split('.').map { it.trim().toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "7.1" equals "7.1.0". For "7.10" against "7.9": 7-7 is 0,
        // then 10-9 is 1, which is above 0, so it is newer.
        for (index in 0 until maxOf(required.size, current.size)) {
            val difference = required.getOrElse(index) { 0 } - current.getOrElse(index) { 0 }
            if (difference != 0) return difference > 0
        }
        // Every part is equal, so the version is not newer.
        return false
    }
}
