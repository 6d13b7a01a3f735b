/*
 * Maps a download status to the action a tap should take, and reports the outcome through optional
 * callbacks chosen at build time. Statuses that can start a download go through enqueue, which
 * catches a signed-out customer and shows a toast instead of calling back. Active and finished
 * downloads ask in a dialog first, so their callbacks run only when the customer confirms.
 */
package tv.vhx.util.download.ui

import android.content.Context
import tv.vhx.R
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.Exceptions

/**
 * What a tap on a video's download control does, by the download's status: download it, stop it (after asking),
 * resume it, or remove it (after asking). The callbacks tell the caller what was done.
 */
class DownloadActionHandler private constructor(
    private val onRemoved: (() -> Unit)?,
    private val onStopped: (() -> Unit)?,
    private val onResumed: (() -> Unit)?,
    private val onRemoveFailed: (() -> Unit)?,
    private val onDownload: (() -> Unit)?
) {

    /**
     * This is the only way to create a handler, as the constructor is private; any callback left
     * out stays null and is skipped.
     */
    class Builder {
        /**
         * [onDownload] is told when the download is queued.
         */
        fun build(
            onRemoved: (() -> Unit)? = null,
            onStopped: (() -> Unit)? = null,
            onResumed: (() -> Unit)? = null,
            onRemoveFailed: (() -> Unit)? = null,
            onDownload: (() -> Unit)? = null
        ) = DownloadActionHandler(onRemoved, onStopped, onResumed, onRemoveFailed, onDownload)
    }

    fun resolveAction(context: Context, videoId: Long, status: DownloadStatus) {
        when (status) {
            DownloadStatus.NONE, DownloadStatus.STOPPED, DownloadStatus.FAILED ->
                enqueue(context, videoId, onDownload)

            // A paused download is resumed by enqueueing it again, and the result is reported
            // through onResumed instead of onDownload.
            DownloadStatus.PAUSED -> enqueue(context, videoId, onResumed)

            DownloadStatus.QUEUED, DownloadStatus.STARTING, DownloadStatus.IN_PROGRESS, DownloadStatus.WAITING_CONNECTION ->
                context.showDialogIfNotFinishing { builder ->
                    builder.setMessage(R.string.library_offline_stop_download_message)
                        .setPositiveButton(R.string.library_offline_stop_download_button) { _, _ ->
                            DLManager.stop(videoId)
                            // Runs as soon as DLManager.stop returns; stop hands no outcome back
                            // here.
                            onStopped?.invoke()
                        }
                        .setNegativeButton(R.string.general_cancel_button, null)
                }

            // Removal reports success and failure through cancelSync's own callbacks, so onRemoved
            // and onRemoveFailed fire when it finishes.
            DownloadStatus.COMPLETED ->
                context.showDialogIfNotFinishing { builder ->
                    builder.setTitle(R.string.library_offline_remove_download_title)
                        .setMessage(R.string.library_offline_remove_download_message)
                        .setPositiveButton(R.string.general_remove_button) { _, _ ->
                            DLManager.cancelSync(videoId, endAction = onRemoved, errorAction = onRemoveFailed)
                        }
                        .setNegativeButton(R.string.general_cancel_button, null)
                }
        }
    }

    private fun enqueue(context: Context, videoId: Long, then: (() -> Unit)?) {
        try {
            DLManager.enqueue(videoId)
            then?.invoke()
        } catch (e: Exceptions.AuthenticationException) {
            ToastHelper.showToast(context, R.string.library_offline_sign_in_message_error)
        }
    }
}
