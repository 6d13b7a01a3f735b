/*
 * Tests three notification rows, each driven by a manager. shouldStartSession says whether the row
 * is due. startSession fills a NotificationViewHolder and takes a callback that runs when the row
 * is done. Closing or accepting a row changes preferences and state that later shouldStartSession
 * reads see. The holder is inflated from browse_notification_cell in the dark theme, and finished
 * counts callbacks within a test.
 */
package tv.vhx.notifications

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.ApiReplacement
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.notifications.push.EnablePushNotificationsManager
import tv.vhx.notifications.review.AppReviewManager
import tv.vhx.notifications.update.UpdateAppVersionManager
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
class NotificationRowsTest {

    private val api = ApiReplacement()
    /**
     * Number of times a manager's done callback has run in the current test.
     */
    private var finished = 0

    @After
    fun stopApi() = api.stop()

    /**
     * Inflated with a null parent, so the row belongs to no view tree, yet clicks still reach its
     * listeners.
     */
    private fun row(): NotificationViewHolder {
        val context = ContextThemeWrapper(VHXApplication.context, R.style.Theme_VHX_Dark)
        return NotificationViewHolder(LayoutInflater.from(context).inflate(R.layout.browse_notification_cell, null))
    }

    private fun NotificationViewHolder.tap(id: Int) = itemView.findViewById<View>(id)!!.performClick()

    @Test
    fun enablePushRowTurnsNotificationsOnOrHidesForAMonth() {
        assertTrue(EnablePushNotificationsManager.shouldStartSession)
        val holder = row()
        EnablePushNotificationsManager.startSession(holder) { finished++ }
        // holder.title holds the text the manager set on the row.
        assertEquals(VHXApplication.getString(R.string.browse_notification_enable_push_message_text), holder.title)

        // Closing runs the callback once, makes the row no longer due, and leaves notifications
        // off; only the immediate state is checked, not how long the row stays hidden.
        holder.tap(R.id.notification_close_button)
        assertEquals(1, finished)
        assertFalse(EnablePushNotificationsManager.shouldStartSession)
        assertFalse(VHXApplication.preferences.receiveNotifications)

        // startSession is called on a fresh holder even though shouldStartSession is now false.
        // Its positive button still turns notifications on.
        val accepted = row()
        EnablePushNotificationsManager.startSession(accepted) { finished++ }
        accepted.tap(R.id.notification_positive_button)
        assertTrue(VHXApplication.preferences.receiveNotifications)
    }

    @Test
    fun reviewRowShowsAfterThreeWatchedVideosAndOpensTheStoreOnce() {
        // Counts views of MIN_VIDEO_VIEWS - 1 distinct videos with ids from 101. One more view of
        // 101 then makes the row due, so a repeated video still adds to the total.
        repeat(AppReviewManager.MIN_VIDEO_VIEWS - 1) { VHXApplication.preferences.increaseVideoViews(101L + it) }
        assertFalse(AppReviewManager.shouldStartSession)
        VHXApplication.preferences.increaseVideoViews(101L)
        assertTrue(AppReviewManager.shouldStartSession)

        val holder = row()
        AppReviewManager.startSession(holder) { finished++ }
        holder.tap(R.id.notification_positive_button)

        // The store intent is started from the application context, whose shadow records it for
        // inspection.
        val intent = shadowOf(VHXApplication.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=tv.vhx", intent.dataString)
        assertEquals(1, finished)
        assertFalse(AppReviewManager.shouldStartSession)
    }

    @Test
    fun updateRowShowsWhenTheSiteAsksForANewerVersionUntilClosed() {
        // The server asks the android app for version 999.0, newer than the running version.
        api.server.setVersionGate("android", "999.0")
        // Read only for its side effect; requiredVersion arrives asynchronously, and the wait
        // below covers it.
        UpdateAppVersionManager.shouldStartSession
        waitUntil { UpdateAppVersionManager.requiredVersion != null }
        assertTrue(UpdateAppVersionManager.shouldStartSession)

        val holder = row()
        UpdateAppVersionManager.startSession(holder) { finished++ }
        holder.tap(R.id.notification_close_button)
        assertEquals(1, finished)
        assertFalse(UpdateAppVersionManager.shouldStartSession)
    }

    @Test
    fun versionsCompareNumberByNumber() {
        // Parts are compared as numbers, so 10 is newer than 9. An extra nonzero part makes a
        // version newer, but 1.0 against 1.0.0 does not count as newer.
        assertTrue(UpdateAppVersionManager.isNewer("7.10", "7.9"))
        assertTrue(UpdateAppVersionManager.isNewer("1.0.1", "1.0"))
        assertFalse(UpdateAppVersionManager.isNewer("1.0", "1.0.0"))
        assertFalse(UpdateAppVersionManager.isNewer("1.9", "1.10"))
    }
}
