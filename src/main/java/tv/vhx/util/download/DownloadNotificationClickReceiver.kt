/*
 * Turns a tap on a download notification's button into a download-manager call for the video whose
 * id the broadcast carries.
 */
package tv.vhx.util.download

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.DownloadNotificationManager

/**
 * Carries out the Cancel, Pause and Resume actions of a download's notification.
 */
class DownloadNotificationClickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The id arrives as a string extra; a missing or non-numeric value drops the broadcast.
        val videoId = intent.getStringExtra(DownloadNotificationManager.EXTRA_DOWNLOAD_ITEM_ID)?.toLongOrNull() ?: return
        when (intent.action) {
            DownloadNotificationManager.ACTION_CANCEL_DOWNLOAD -> DLManager.cancelSync(videoId)
            DownloadNotificationManager.ACTION_PAUSE_DOWNLOAD -> DLManager.pause(videoId)
            // Resume enqueues the video again; any other action is ignored.
            DownloadNotificationManager.ACTION_RESUME_DOWNLOAD -> DLManager.enqueue(videoId)
        }
    }
}
