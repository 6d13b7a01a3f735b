/*
 * Shows a video's offline download state as a sync icon, a short uppercase label, a longer label
 * and a progress bar. The parent DownloadTrackerView calls the state callbacks, and each one picks
 * a label pair by array index, an icon drawable and a progress value. onViewCreated runs from
 * init, caches the child views and applies NORMAL mode. setSyncIconRes switches between the plain
 * download icon and the progress view that holds the other icons.
 */
package tv.vhx.util.download.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import tv.vhx.R
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.progress
import tv.vhx.util.download.enforceProgressIsVisible

class VideoSyncButton : DownloadTrackerView {

    companion object {
        enum class SyncButtonMode {
            NORMAL,
            EXPANDED,
        }
    }

    /**
     * Collapsed labels by index: 0 queued, 1 stop download, 2 waiting for Wi-Fi, 3 remove. There
     * is no download entry, so onDownloadNotFound clears this label instead.
     */
    private val stateLabels by lazy {
        arrayOf(
            resources.getString(R.string.library_offline_queued_button).uppercase(),
            resources.getString(R.string.library_offline_stop_download_collapsed_button).uppercase(),
            resources.getString(R.string.library_offline_waiting_wifi_collapsed_button).uppercase(),
            resources.getString(R.string.general_remove_button).uppercase()
        )
    }

    /**
     * Shifted by one against stateLabels because index 0 is the download label. Queued is
     * therefore 1 here but 0 in the collapsed array.
     */
    private val expandedStateLabels by lazy {
        arrayOf(
            resources.getString(R.string.general_actions_download_button),
            resources.getString(R.string.library_offline_queued_button),
            resources.getString(R.string.library_offline_stop_download_button),
            resources.getString(R.string.library_offline_waiting_wifi_button),
            resources.getString(R.string.general_remove_button)
        )
    }

    private var syncIcon : ImageView?   = null
    /**
     * Starts at 0, so the first call with any other resource id goes through the change check.
     */
    private var syncIconRes: Int        = 0

    private var syncStateLabel : TextView?          = null
    private var expandedSyncStateLabel : TextView?  = null

    private var syncProgressView: View?         = null
    private var syncProgressIcon: ImageView?    = null
    private var syncProgressBar: ProgressBar?   = null

    /**
     * This sits after the field declarations because initializers run in source order. If it came
     * before them, the null initializers would overwrite the views found here.
     */
    init { onViewCreated(this) }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * ic_sync_download shows the standalone icon. Every other drawable goes into the progress
     * icon, and the progress view is shown instead. syncIconRes is updated at once, not inside the
     * posted block, so a repeated call made before the post runs is still skipped. INVISIBLE keeps
     * each hidden view's layout space.
     */
    private fun setSyncIconRes(iconRes: Int) {

        // Skip if we are already setting the requested image.
        if (iconRes == syncIconRes) return

        // Based on the desired icon show or hide!
        if (iconRes == R.drawable.ic_sync_download) {
            syncIcon?.post {
                syncIcon?.visibility = VISIBLE
                syncProgressView?.visibility = INVISIBLE
            }
        } else {

            syncProgressView?.post {
                syncProgressIcon?.setImageResource(iconRes)
                syncIcon?.visibility = INVISIBLE
                syncProgressView?.visibility = VISIBLE
            }

        }

        // Save updated icon res id
        syncIconRes = iconRes

    }

    /**
     * Assigns only when the string differs from the current text, so repeated state callbacks
     * don't reset an identical label.
     */
    private fun setIfChanged(textView: TextView, newValue: String) {

        @Suppress("NAME_SHADOWING")
        val newValue = newValue.takeIf { it != textView.text }

        if (newValue != null) textView.text = newValue

    }

    override fun getLayoutResId(): Int{
        return R.layout.sync_button_layout
    }

    override fun onViewCreated(view: View) {

        syncIcon = view.findViewById(R.id.sync_icon)

        syncStateLabel = view.findViewById(R.id.sync_state_label)

        syncProgressView = view.findViewById(R.id.sync_progress)
        syncProgressIcon = view.findViewById(R.id.sync_progress_icon)
        syncProgressBar = view.findViewById(R.id.sync_progress_bar)

        expandedSyncStateLabel = view.findViewById(R.id.expanded_sync_state_label)

        // Setup initial visual configuration
        setMode(SyncButtonMode.NORMAL)

        // Ensure the progress bar's progress is visible.
        syncProgressBar?.enforceProgressIsVisible()

    }

    /**
     * Queued uses the stop icon with an empty progress bar.
     */
    @Synchronized override fun onQueuedState(offlineVideo: OfflineVideo) {

        syncStateLabel?.let { setIfChanged(it, stateLabels[0]) }

        expandedSyncStateLabel?.let { setIfChanged(it, expandedStateLabels[1]) }

        setSyncIconRes(R.drawable.ic_sync_stop)

        syncProgressBar?.progress = 0

    }

    override fun onDownloadingState(offlineVideo: OfflineVideo) {

        syncStateLabel?.let { setIfChanged(it, stateLabels[1]) }

        expandedSyncStateLabel?.let { setIfChanged(it, expandedStateLabels[2]) }

        setSyncIconRes(R.drawable.ic_sync_stop)

        // Reads the progress extension from OfflineVideo, so the bar follows the download while
        // this state repeats.
        syncProgressBar?.progress = offlineVideo.progress

    }

    override fun onWaitingConnectionState(offlineVideo: OfflineVideo) {

        syncStateLabel?.let { setIfChanged(it, stateLabels[2]) }

        expandedSyncStateLabel?.let { setIfChanged(it, expandedStateLabels[3]) }

        // Only this state uses the Wi-Fi icon, and it keeps the last progress instead of zeroing
        // it.
        setSyncIconRes(R.drawable.ic_sync_wifi)

        syncProgressBar?.progress = offlineVideo.progress

    }

    /**
     * A stopped download is drawn the same as a missing one, so the button offers a new download.
     */
    override fun onStoppedState(offlineVideo: OfflineVideo) {

        // Show the sync download button view
        onDownloadNotFound(offlineVideo.id)

    }

    override fun onCompletedState(offlineVideo: OfflineVideo) {

        syncStateLabel?.let { setIfChanged(it, stateLabels[3]) }

        expandedSyncStateLabel?.let { setIfChanged(it, expandedStateLabels[4]) }

        setSyncIconRes(R.drawable.ic_sync_remove)

        syncProgressBar?.progress = 0

    }

    override fun onDownloadNotFound(videoId: Long) {

        // Assigned directly, not through setIfChanged. The collapsed label is blank, leaving only
        // the download icon.
        syncStateLabel?.text = ""

        expandedSyncStateLabel?.text = expandedStateLabels[0]

        setSyncIconRes(R.drawable.ic_sync_download)

    }

    /**
     * After the parent reset, the button is redrawn in its download state. onDownloadNotFound here
     * ignores the id, so 0L has no effect.
     */
    override fun reset() {

        super.reset()

        // Show the sync download button view
        onDownloadNotFound(0L)

    }

    /**
     * It is called only from onViewCreated with NORMAL. GONE removes the unused label from the
     * layout, so the two labels never take up space together.
     */
    private fun setMode(mode: SyncButtonMode) {

        when (mode) {

            SyncButtonMode.NORMAL -> {

                expandedSyncStateLabel?.visibility = GONE

                syncStateLabel?.visibility = VISIBLE

            }

            SyncButtonMode.EXPANDED -> {

                expandedSyncStateLabel?.visibility = VISIBLE

                syncStateLabel?.visibility = GONE

            }

        }

    }

}
