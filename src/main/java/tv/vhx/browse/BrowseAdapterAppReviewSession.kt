/*
 * Wraps an AppReviewManager as a function that starts its session in a given notification view
 * holder and passes on the finish callback.
 */
package tv.vhx.browse

import tv.vhx.notifications.NotificationSession
import tv.vhx.notifications.NotificationViewHolder
import tv.vhx.notifications.review.AppReviewManager

internal class BrowseAdapterAppReviewSession(
    private val manager: AppReviewManager
): ((NotificationViewHolder, () -> Unit) -> NotificationSession) {
    override fun invoke(viewHolder: NotificationViewHolder, onFinished: () -> Unit): NotificationSession {
        return manager.startSession(viewHolder, onFinished)
    }
}
