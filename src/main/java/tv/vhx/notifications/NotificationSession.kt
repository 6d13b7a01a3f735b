package tv.vhx.notifications

/**
 * One showing of a notification row: binds its texts to the row, handles the buttons the user taps,
 * and calls [onSessionFinished] when done (the row then goes away).
 */
abstract class NotificationSession(
    private val notificationViewHolder: NotificationViewHolder,
    private val onSessionFinished: () -> Unit
) {

    fun start() {
        notificationViewHolder.onActionListener = { action -> handleAction(action) }
        bindViewHolder(notificationViewHolder)
    }

    abstract fun bindViewHolder(notificationViewHolder: NotificationViewHolder)

    abstract fun handleAction(action: NotificationViewHolder.Action)

    fun finishSession() {
        notificationViewHolder.onActionListener = null
        onSessionFinished()
    }
}
