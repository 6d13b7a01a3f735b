/*
 * Decides whether to show the rate-the-app prompt and runs it as a notification session.
 * shouldStartSession gates the prompt, and startSession builds an AppReviewSession, which binds
 * its texts to the shared view holder as soon as it is constructed. Any action on the prompt
 * stores an answered flag in the appReview preferences, so shouldStartSession is false from then
 * on. A positive action also opens the store page, and the update prompt reuses openStorePage as
 * well.
 */
package tv.vhx.notifications.review

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.notifications.AbstractNotificationManager
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.util.Branded

/**
 * Asks the customer to rate the app once they have watched a few videos to the end; asks only once.
 */
object AppReviewManager : AbstractNotificationManager() {

    /**
     * The view count is compared with >=, so the prompt is offered from the third counted view on.
     */
    internal const val MIN_VIDEO_VIEWS = 3
    private const val PREFERENCES_NAME = "appReview"
    private const val ANSWERED_KEY = "answered"

    /**
     * The preferences are fetched on every access, so no handle is kept between calls. The file
     * holds only the answered flag.
     */
    private val preferences
        get() = VHXApplication.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    class AppReviewSession(
        notificationViewHolder: NotificationViewHolder,
        onSessionFinished: () -> Unit
    ) : NotificationSession(notificationViewHolder, onSessionFinished) {

        // Because start() runs in init, creating the session is enough to show it, and
        // startSession does nothing more.
        init {
            start()
        }

        override fun bindViewHolder(notificationViewHolder: NotificationViewHolder) {
            with(notificationViewHolder) {
                title = VHXApplication.context.getString(R.string.browse_notification_review_message_text, Branded.appName)
                positiveButtonTitle = VHXApplication.getString(R.string.browse_notification_review_button)
                // No negative button is set. handleAction treats every action other than POSITIVE
                // as a plain answer.
                negativeButtonTitle = null
            }
        }

        override fun handleAction(action: NotificationViewHolder.Action) {
            // The flag is written before the choice is acted on, so a declined prompt, or one
            // whose store launch throws, still counts as answered.
            preferences.edit().putBoolean(ANSWERED_KEY, true).apply()
            if (action == NotificationViewHolder.Action.POSITIVE) {
                openStorePage(VHXApplication.context)
            }
            finishSession()
        }
    }

    /**
     * Both values are read anew on each check. For example, with 2 views this is false; with 3
     * views and no stored answer it is true.
     */
    override val shouldStartSession: Boolean
        get() = !preferences.getBoolean(ANSWERED_KEY, false) && VHXApplication.preferences.getVideoViews() >= MIN_VIDEO_VIEWS

    override fun startSession(
        notificationViewHolder: NotificationViewHolder,
        onSessionFinished: () -> Unit
    ): NotificationSession {
        return AppReviewSession(notificationViewHolder, onSessionFinished)
    }

    /** The app's page in the store it came from (the store app, else its web page). */
    internal fun openStorePage(context: Context) {
        val packageName = context.packageName
        val (storeUri, webUri) = if (VHXApplication.wasInstalledFromAmazon) {
            "amzn://apps/android?p=$packageName" to "https://www.amazon.com/gp/mas/dl/android?p=$packageName"
        } else {
            "market://details?id=$packageName" to "https://play.google.com/store/apps/details?id=$packageName"
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because both callers pass the application context,
            // not an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // This runs when no app handles the store scheme. If nothing handles the web URI
            // either, that second exception is not caught here.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
