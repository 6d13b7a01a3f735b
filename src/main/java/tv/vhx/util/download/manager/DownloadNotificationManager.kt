/*
 * Builds the notifications shown for DTG download items and posts them in batches. Each update is
 * built from the item's state, buffered in notificationMap under the item id, and flushed by
 * dispatchNotifications at most once per notificationUpdateInterval. A later update for the same
 * item replaces the buffered one, so only the latest is shown. currentInProgressId keeps one
 * progress notification on screen: when another item starts reporting progress, the previous
 * item's notification is cancelled. Notification buttons send broadcasts to
 * DownloadNotificationClickReceiver carrying the item id.
 */
package tv.vhx.util.download.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.kaltura.dtg.DownloadItem
import com.kaltura.dtg.DownloadState

import java.util.Date
import java.util.concurrent.atomic.AtomicLong

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.downloadPercent
import tv.vhx.home.HomeActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.DownloadNotificationClickReceiver

/**
 * Notification id for handling all download notifications.
 */
private const val DOWNLOAD_PROGRESS_NOTIFICATION_ID = 54321

/**
 * The default interval of 1_000 ms means progress notifications change at most about once per
 * second.
 */
internal class DownloadNotificationManager(
    appName: String = Branded.appNameShort,
    private val downloadNotificationChannelId: String = "VHX.DownloadEndedBroadcastReceiver",
    private val notificationUpdateInterval: Long = 1_000L
) {

    companion object {
        const val EXTRA_DOWNLOAD_ITEM_ID =
            "DownloadNotificationManager.EXTRA_DOWNLOAD_ITEM_ID"
        const val ACTION_CANCEL_DOWNLOAD =
            "DownloadNotificationManager.CANCEL"
        const val ACTION_RESUME_DOWNLOAD =
            "DownloadNotificationManager.RESUME_DOWNLOAD"
        const val ACTION_PAUSE_DOWNLOAD =
            "DownloadNotificationManager.PAUSE_DOWNLOAD"
    }

    @Suppress("MemberVisibilityCanBePrivate")
    val context: Context
        get() = VHXApplication.context

    /**
     * Also used as the lock guarding notificationMap and its flushes.
     */
    private val notificationManager: NotificationManagerCompat by lazy { NotificationManagerCompat.from(context) }

    // Buffer for bulk dispatching notifications.
    private val notificationMap: MutableMap<String, Notification> = LinkedHashMap()

    /**
     * Starts at 0, so the first dispatch always flushes at once.
     */
    @Volatile private var lastTimeNotificationsDispatched: Long = 0L

    /**
     * Delayed flushes are posted to the main looper, so they run on the main thread whichever
     * thread asked for them.
     */
    private val notificationUpdateHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * A single runnable instance lets removeCallbacks drop an earlier delayed flush before a new
     * one is posted.
     */
    private val notificationDispatchRunnable = Runnable {
        dispatchNotifications()
    }

    // Constrain the number of in-progress notification to one at a time.
    private var currentInProgressId = AtomicLong(-1L)

    /**
     * Creates the channel at low importance on Android O and newer; older versions need no
     * channel.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(downloadNotificationChannelId, appName, importance)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(notificationChannel)
        }
    }

    private fun createNotificationBuilder(): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, downloadNotificationChannelId)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setSmallIcon(android.R.drawable.stat_sys_download)
    }

    /**
     * The request code is the numeric item id, so each item gets its own PendingIntent; cancel,
     * resume and pause share that code but differ in action, so they stay distinct.
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing match. A non-numeric id, or one
     * beyond Int range, makes parseInt throw.
     */
    private fun getCancelDownloadAction(item: DownloadItem): NotificationCompat.Action {
        val intent = Intent(context, DownloadNotificationClickReceiver::class.java).also { intent ->
            intent.action = ACTION_CANCEL_DOWNLOAD
            intent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, item.itemId)
        }
        val itemId = item.itemId
        val requestCode = Integer.parseInt(itemId)
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Action.Builder(0, context.getString(R.string.general_cancel_button), pendingIntent).build()
    }

    /**
     * Same PendingIntent scheme as getCancelDownloadAction, with the resume action.
     */
    private fun getResumeDownloadAction(item: DownloadItem): NotificationCompat.Action {
        val intent = Intent(context, DownloadNotificationClickReceiver::class.java).also { intent ->
            intent.action = ACTION_RESUME_DOWNLOAD
            intent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, item.itemId)
        }
        val itemId = item.itemId
        val requestCode = Integer.parseInt(itemId)
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Action.Builder(0, context.getString(R.string.library_offline_notification_download_action_resume_button), pendingIntent).build()
    }

    private fun getPauseDownloadAction(item: DownloadItem): NotificationCompat.Action {
        val intent = Intent(context, DownloadNotificationClickReceiver::class.java).also { intent ->
            intent.action = ACTION_PAUSE_DOWNLOAD
            intent.putExtra(EXTRA_DOWNLOAD_ITEM_ID, item.itemId)
        }
        val itemId = item.itemId
        val requestCode = Integer.parseInt(itemId)
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Action.Builder(0, context.getString(R.string.library_offline_notification_download_action_pause_button), pendingIntent).build()
    }

    /**
     * Example with the 1_000 ms interval: last flush at 5_000 and a call at 5_300 posts a flush
     * for 700 ms later, while a call at 6_200 flushes right away. Removing the pending runnable
     * first keeps at most one delayed flush queued, and the map stays buffered until it runs.
     */
    private fun dispatchNotifications() {
        val now = Date()
        if (now.time - lastTimeNotificationsDispatched > notificationUpdateInterval) {
            synchronized(notificationManager) {
                notificationMap.forEach { (itemId, notification) ->
                    notificationManager.notify(itemId, DOWNLOAD_PROGRESS_NOTIFICATION_ID, notification)
                }
                notificationMap.clear()
            }
            // Written outside the lock; the field is volatile so the timing check on other threads
            // sees the new value.
            lastTimeNotificationsDispatched = now.time
        } else {
            notificationUpdateHandler.removeCallbacks(notificationDispatchRunnable)

            // Time interval between notification time and last time dispatched.
            val delayMillis = notificationUpdateInterval - (now.time - lastTimeNotificationsDispatched)

            notificationUpdateHandler.postDelayed(notificationDispatchRunnable, delayMillis)
        }
    }

    /**
     * The request code is the video id truncated to Int, or 0 without one; with
     * FLAG_UPDATE_CURRENT, notifications for the same video share one PendingIntent.
     */
    private fun getPendingIntent(videoIdToLaunch: Long?): PendingIntent? {
        val cls = when (Device.type) {
            Device.Type.TABLET -> HomeActivity::class.java
            else               -> HomeActivity::class.java
        }
        val intent = Intent(context, cls).also { intent ->
            videoIdToLaunch?.let { intent.putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, it) }
        }
        return PendingIntent.getActivity(context, videoIdToLaunch?.toInt() ?: 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Show a notification alerting the user that the device is running
     * low on storage space.
     */
    fun lowStorageNotification() {
        // Buffered under key "0", so it is posted with tag "0" and replaces any earlier
        // low-storage notification still pending.
        val contentText = VHXApplication.getString(R.string.library_offline_download_no_space_message_error)
        val builder = createNotificationBuilder()
            .setContentIntent(getPendingIntent(videoIdToLaunch = null))
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(contentText)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        synchronized(notificationManager) {
            notificationMap["0"] = builder.build()
        }
        dispatchNotifications()
    }

    /**
     * Null and unhandled states cancel the item's notification and buffer nothing. For IN_PROGRESS
     * and PAUSED the item becomes the single in-progress one. The notification is ongoing only
     * while in progress, so a paused one can be dismissed, and it then offers resume instead of
     * pause.
     */
    fun updateNotification(item: DownloadItem, title: String) {
        val itemId = item.itemId
        if (item.state != null) {
            val builder: NotificationCompat.Builder
            when (item.state) {
                DownloadState.COMPLETED -> {
                    // COMPLETED releases the in-progress slot only if this item held it, so
                    // another item's progress notification stays.
                    val itemId = item.itemId.toLong()
                    if (currentInProgressId.get() == itemId) {
                        currentInProgressId.set(-1L)
                    }
                    builder = createNotificationBuilder().setProgress(0, 0, false)
                        .setContentIntent(getPendingIntent(itemId))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(context.getString(R.string.library_offline_notification_download_title))
                        .setOngoing(false)
                }
                DownloadState.IN_PROGRESS,
                DownloadState.PAUSED -> {
                    val itemId = item.itemId.toLong()
                    // The previous holder's notification is cancelled at once by its tag, which is
                    // the id as text; with no holder the tag is "-1".
                    if (currentInProgressId.get() != itemId) {
                        notificationManager.cancel(currentInProgressId.toString(), DOWNLOAD_PROGRESS_NOTIFICATION_ID)
                        currentInProgressId.set(itemId)
                    }
                    builder = createNotificationBuilder()
                        .setProgress(100, item.downloadPercent(), false)
                        .setContentIntent(getPendingIntent(itemId))
                        .setContentTitle(title)
                        .setContentText(context.getString(R.string.library_offline_notification_download_in_progress_title))
                        .addAction(getCancelDownloadAction(item))
                        .setOngoing(item.state == DownloadState.IN_PROGRESS)

                    if (item.state == DownloadState.PAUSED) {
                        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                        builder.addAction(getResumeDownloadAction(item))
                    } else {
                        builder.addAction(getPauseDownloadAction(item))
                    }
                }
                else -> {
                    cancelNotification(itemId)
                    return
                }
            }
            synchronized(notificationManager) {
                notificationMap[itemId] = builder.build()
            }
            dispatchNotifications()
        } else {
            cancelNotification(itemId)
        }
    }

    /**
     * Dropping the buffered entry keeps a pending delayed flush from showing it again after the
     * cancel; a non-numeric id makes toLong throw.
     */
    fun cancelNotification(itemId: String) {
        synchronized(notificationManager) {
            if (currentInProgressId.get() == itemId.toLong()) {
                currentInProgressId.set(-1L)
            }
            notificationMap.remove(itemId)
            notificationManager.cancel(itemId, DOWNLOAD_PROGRESS_NOTIFICATION_ID)
        }
    }
}
