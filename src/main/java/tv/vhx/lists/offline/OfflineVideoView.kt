/*
 * Shows one offline video in a list cell and reflects its download state through hooks inherited
 * from DownloadTrackerView. Each state hook sets the status text and colour, the icon, whether the
 * cancel view shows, and the progress ring. bind applies the icon tint, refreshes the thumbnail
 * and texts only when the title changed, then starts tracking the video id. unbind hands cleanup
 * to reset. Child views are found lazily on first use, inside the layout that getLayoutResId
 * names.
 */
package tv.vhx.lists.offline

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.progress
import tv.vhx.util.download.enforceProgressIsVisible
import tv.vhx.util.download.ui.DownloadTrackerView
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager

class OfflineVideoView : DownloadTrackerView {

    private val thumb by lazy { findViewById<ImageView>(R.id.offline_video_thumb) }

    private val stateText by lazy { findViewById<TextView>(R.id.offline_video_state_text) }

    private val stateIcon by lazy { findViewById<ImageView>(R.id.offline_video_state_icon) }

    /**
     * The dark-theme adjustment (useLightTheme false) runs only once, on the first access to the
     * ring.
     */
    private val progressRing by lazy {
        findViewById<ProgressBar>(R.id.offline_video_progress).also {
            if (!VHXApplication.preferences.useLightTheme) {
                it.enforceProgressIsVisible()
            }
        }
    }

    val cancelDownload by lazy { findViewById<TextView>(R.id.offline_video_cancel) }

    val title by lazy { findViewById<TextView>(R.id.offline_video_title) }

    val collection by lazy { findViewById<TextView>(R.id.offline_video_collection) }

    val state by lazy { findViewById<RelativeLayout>(R.id.offline_video_state) }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The layout that the lazy findViewById lookups search.
     */
    override fun getLayoutResId(): Int {
        return R.layout.offline_video_cell
    }

    override fun onViewCreated(view: View) {
        // no-op
    }

    override fun onQueuedState(offlineVideo: OfflineVideo) {
        stateText.text = context.getString(R.string.library_offline_queued_button)
        stateText.setTextColor(ContextCompat.getColor(context, R.color.offline_video_subtitle))

        cancelDownload.visibility = View.GONE

        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_stop))

        progressRing.progress = offlineVideo.progress
        progressRing.visibility = View.VISIBLE
    }

    override fun onDownloadingState(offlineVideo: OfflineVideo) {
        val progress = offlineVideo.progress

        // Any value up to 100 gets a percentage suffix, for example 42 gives the syncing text plus
        // " • 42%". Above 100 the text shows no number, for example 150 shows the syncing text
        // alone.
        stateText.text = if (progress <= 100) {
            context.getString(R.string.library_offline_syncing_text) + " • $progress%"
        } else {
            context.getString(R.string.library_offline_syncing_text)
        }
        stateText.setTextColor(ContextCompat.getColor(context, R.color.offline_video_subtitle))

        cancelDownload.visibility = View.GONE

        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_stop))

        progressRing.progress = progress
        progressRing.visibility = View.VISIBLE
    }

    override fun onWaitingConnectionState(offlineVideo: OfflineVideo) {
        stateText.text = context.getString(R.string.library_offline_waiting_wifi_button)
        stateText.setTextColor(ContextCompat.getColor(context, R.color.offline_video_subtitle))

        cancelDownload.visibility = View.GONE

        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_wifi))

        progressRing.progress = offlineVideo.progress
        progressRing.visibility = View.VISIBLE
    }

    /**
     * A stopped download looks the same as a missing one; the 0L is never read by
     * onDownloadNotFound.
     */
    override fun onStoppedState(offlineVideo: OfflineVideo) = onDownloadNotFound(0L)

    override fun onCompletedState(offlineVideo: OfflineVideo) {
        // Completed downloads show their stored size from currentBytes as a short human-readable
        // file size.
        stateText.text = Formatter.formatShortFileSize(context, offlineVideo.currentBytes)
        stateText.setTextColor(ThemeManager.getAttributeColor(context, R.attr.secondaryTextColor))

        cancelDownload.visibility = View.GONE

        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_remove))

        // INVISIBLE keeps the ring's layout space, so the row does not shift as GONE would make
        // it.
        progressRing.visibility = View.INVISIBLE
    }

    override fun onDownloadNotFound(videoId: Long) {
        stateText.text = context.getString(R.string.library_offline_stopped_text)
        stateText.setTextColor(ContextCompat.getColor(context, R.color.offline_video_subtitle))

        // This is the only state that shows the cancel view; every other hook hides it.
        cancelDownload.visibility = View.VISIBLE

        stateIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sync_down))

        progressRing.visibility = View.VISIBLE
    }

    fun bind(offlineVideo: OfflineVideo) {
        // Applied on every bind, ahead of the title check, so the tint is set even when the
        // content is unchanged.
        stateIcon.setColorFilter(ThemeManager.getAttributeColor(context, R.attr.primaryTextColor))

        // Rebinding a row whose title already matches skips the image reload and text updates. The
        // match uses the title only, so later progress changes come from the state hooks.
        if (title.text.isNullOrBlank() || title.text.toString() != offlineVideo.videoTitle) {
            ImageHelper.load(thumb, offlineVideo.thumbnailUrl)
            title.text = offlineVideo.videoTitle
            collection.text = offlineVideo.parentName
            progressRing.progress = offlineVideo.progress
        }

        // Starts only after the content is set, so the state hooks that follow act on a filled-in
        // cell.
        startTracking(offlineVideo.id)
    }

    /**
     * OfflineVideoHolder.unbind zeroes its own id before calling this.
     */
    fun unbind() = reset()
}
