/*
 * Wraps an UpdateAppVersionManager as a function that starts its session in a given notification
 * view holder and passes on the finish callback.
 */
package tv.vhx.browse

import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.notifications.update.UpdateAppVersionManager

internal class BrowseAdapterUpdateAppSession(
    private val manager: UpdateAppVersionManager
): ((NotificationViewHolder, () -> Unit) -> NotificationSession) {
    override fun invoke(viewHolder: NotificationViewHolder, onFinished: () -> Unit): NotificationSession {
        return manager.startSession(viewHolder, onFinished)
    }
}
