package tv.vhx.notifications

/**
 * Decides whether its notification row shows at the top of Browse, and runs it in a [NotificationSession].
 */
abstract class AbstractNotificationManager {

    abstract val shouldStartSession: Boolean

    abstract fun startSession(
        notificationViewHolder: NotificationViewHolder,
        onSessionFinished: () -> Unit
    ): NotificationSession
}
