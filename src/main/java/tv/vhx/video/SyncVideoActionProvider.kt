package tv.vhx.video

import android.content.Context
import android.view.View
import androidx.core.view.ActionProvider
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.tvod.PurchaseManager
import tv.vhx.util.download.ui.DownloadActionHandler
import tv.vhx.util.download.ui.VideoSyncButton

/**
 * The download (sync) button of the video's top bar: its action view is a [VideoSyncButton] that tracks and
 * starts the video's download; a customer who may not download gets a Forbidden action instead.
 */
class SyncVideoActionProvider(context: Context) : ActionProvider(context) {

    var videoId: Long? = null
    var parentPurchaseId: Long? = null

    private var onActionListener: ((VHXVideoActionBar.Action) -> Unit)? = null
    private var syncButton: VideoSyncButton? = null

    fun setOnActionListener(listener: ((VHXVideoActionBar.Action) -> Unit)?) {
        onActionListener = listener
    }

    override fun onCreateActionView(): View {
        return VideoSyncButton(context).also { syncButton = it; it.setOnClickListener { onPerformDefaultAction() } }
    }

    override fun onPerformDefaultAction(): Boolean {
        val purchaseId = parentPurchaseId
        val allowed = if (purchaseId != null) {
            PurchaseManager.hasAccess(purchaseId)
        } else {
            VHXApplication.preferences.isLoggedIn
        }
        if (allowed) {
            videoId?.let { DownloadActionHandler.Builder().build().resolveAction(context, it, syncButton?.currentStatus ?: DownloadStatus.NONE) }
        } else {
            onActionListener?.invoke(VHXVideoActionBar.Action.Forbidden(VHXVideoActionBar.Action.Forbidden.Target.DOWNLOAD))
        }
        return true
    }
}
