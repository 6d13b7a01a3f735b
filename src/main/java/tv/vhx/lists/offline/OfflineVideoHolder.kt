/*
 * Wires one offline-video row to the adapter's ActionListener and to a DownloadActionHandler,
 * which are both created once in init. bind stores the video id that every click listener reads
 * when it fires, and unbind resets that id to 0. On mobile devices, the row and cancel taps are
 * ignored for one second after each tap.
 */
package tv.vhx.lists.offline

import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.util.Device
import tv.vhx.util.download.ui.DownloadActionHandler

class OfflineVideoHolder(
    itemView: OfflineVideoView,
    private val actionListener: OfflineVideoAdapter.ActionListener
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Read at click time by all three listeners, so clicks act on the last bound video; 0 after
     * unbind.
     */
    internal var videoId: Long = 0

    private var downloadActionHandler: DownloadActionHandler? = null

    init {
        val clickDelayMillis = TimeUnit.SECONDS.toMillis(1)
        itemView.setOnClickListener {
            if (Device.isMobile()) {
                // Turns clicks off and turns them back on one second later, so repeated taps
                // within that second are dropped.
                itemView.isClickable = false
                itemView.postDelayed({ itemView.isClickable = true }, clickDelayMillis)
            }
            actionListener.onItemSelected(itemView, adapterPosition, videoId)
        }

        // The callback asks the adapter to delete the row at the holder's current position with
        // the bound id.
        downloadActionHandler = DownloadActionHandler.Builder().build({
            actionListener.deleteItem(adapterPosition, videoId)
        })

        itemView.cancelDownload.setOnClickListener { view ->
            val delayMillis = TimeUnit.SECONDS.toMillis(1)

            if (Device.isMobile()) {
                view.isClickable = false
                view.postDelayed({ view.isClickable = true }, delayMillis)
            }

            // Passes COMPLETED instead of the view's currentStatus, which the state button below
            // uses.
            downloadActionHandler?.resolveAction(itemView.context, videoId, DownloadStatus.COMPLETED)
        }

        itemView.state.setOnClickListener {
            downloadActionHandler?.resolveAction(itemView.context, videoId, itemView.currentStatus)
        }
    }

    fun bind(offlineVideo: OfflineVideo) {
        videoId = offlineVideo.id
        (itemView as OfflineVideoView).bind(offlineVideo)
    }

    fun unbind() {
        videoId = 0
        (itemView as OfflineVideoView).unbind()
    }
}
