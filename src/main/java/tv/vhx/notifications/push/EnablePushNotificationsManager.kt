/*
 * Shows an in-list prompt asking the user to turn on push notifications. It appears only while
 * notifications are off and preferences allow the cell. startSession builds a session that starts
 * itself on construction and binds the prompt text with only a positive button title. Any action
 * records an analytics event, updates preferences and then ends the session.
 */
package tv.vhx.notifications.push

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.notifications.AbstractNotificationManager
import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder

object EnablePushNotificationsManager : AbstractNotificationManager() {

    class EnablePushNotificationSession(
            notificationViewHolder: NotificationViewHolder,
            onSessionFinished: () -> Unit
    ) : NotificationSession(notificationViewHolder, onSessionFinished) {

        init {
            // The session begins as soon as it is built, so startSession needs no separate start
            // call.
            start()
        }

        // Bind Data from State - update the views with the relevant data
        override fun bindViewHolder(notificationViewHolder: NotificationViewHolder) {
            with(notificationViewHolder) {
                title = VHXApplication.getString(R.string.browse_notification_enable_push_message_text)
                positiveButtonTitle = VHXApplication.getString(R.string.settings_option_enable_push_notifications_text)
                // Only the positive button gets a title; any other action is handled as a close in
                // handleAction.
                negativeButtonTitle = null
            }
        }

        // Handle User Action - update the state of the model here
        override fun handleAction(action: NotificationViewHolder.Action) {
            when (action) {
                NotificationViewHolder.Action.POSITIVE -> {
                    AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_ACCEPTED)
                    // Setting this makes shouldStartSession false, so the prompt is not offered
                    // again once accepted.
                    VHXApplication.preferences.receiveNotifications = true
                    VHXFirebaseMessagingService.sendRegistrationTokenToBackend()
                }

                else -> {
                    AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_CLOSED)
                    // Any action other than POSITIVE counts as closing, and the close time is
                    // stored in preferences.
                    VHXApplication.preferences.setClosedNotificationTime()
                }
            }
            // Both branches end the session, so each prompt handles exactly one action.
            finishSession()
        }
    }

    /**
     * Requires notifications to be off and the preferences check on showing the cell to pass.
     */
    override val shouldStartSession: Boolean
        get() = !VHXApplication.preferences.receiveNotifications && VHXApplication.preferences.shouldShowNotificationCell()

    override fun startSession(
            notificationViewHolder: NotificationViewHolder,
            onSessionFinished: () -> Unit
    ): NotificationSession {
        return EnablePushNotificationSession(notificationViewHolder, onSessionFinished)
    }
}
