/*
 * Builds the video screen's toolbar: it inflates its own layout and menu, and sends taps on the
 * close icon to a callback and taps on menu items to each item's action provider. setVideo gives
 * the current video and parent ids to the sync, watch-list and share providers, and
 * setActionCallback gives all of them one shared listener. Three flags track whether the title,
 * close icon and action buttons are shown, and the whole bar fades out only when all three are
 * off. Each item's enabled flag controls its visibility, so a disabled item stays hidden whatever
 * show value is passed.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.util.Branded
import tv.vhx.util.download.ui.VideoSyncButton

class VHXVideoActionBar : Toolbar {
    /**
     * Events reported through the callback set in setActionCallback; Forbidden carries which of
     * its two targets it concerns.
     */
    sealed class Action {
        object MinimizeButtonPressed: Action()
        class Forbidden(val target: Target): Action() {
            enum class Target {
                WATCH_LIST,
                DOWNLOAD
            }
        }
        object DialogDismiss: Action()
    }

    companion object {
        /**
         * Fade length in milliseconds, used for every fade started by
         * toggleViewVisibilityAnimated.
         */
        private const val ANIMATION_DURATION = 300L
    }

    constructor(context: Context) : super(context) {
        // The layout is attached to this toolbar, so the lazy findViewById lookups for the title
        // views search inside this bar.
        LayoutInflater.from(context).inflate(R.layout.video_actionbar, this, true)

        setNavigationIcon(R.drawable.ic_close)
        setNavigationOnClickListener {
            actionCallback?.invoke(Action.MinimizeButtonPressed)
        }
        // The menu must be inflated before shareMenuItem is first read below, because that lazy
        // property resolves through menu.findItem.
        inflateMenu(R.menu.menu_video)

        // Any item click is passed to that item's action provider, which holds the real behavior.
        setOnMenuItemClickListener { item ->
            MenuItemCompat.getActionProvider(item).onPerformDefaultAction()

            // Return true to indicate we've handled the click.
            true
        }

        // With analytics tools off, the share item is taken out of the menu entirely rather than
        // just hidden.
        if (!Branded.enableAnalyticsTools) {
            menu.removeItem(shareMenuItem.itemId)
        }
    }

    /**
     * Same setup as the one-argument constructor, for views inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.video_actionbar, this, true)

        setNavigationIcon(R.drawable.ic_close)
        setNavigationOnClickListener {
            actionCallback?.invoke(Action.MinimizeButtonPressed)
        }
        inflateMenu(R.menu.menu_video)

        setOnMenuItemClickListener { item ->
            MenuItemCompat.getActionProvider(item).onPerformDefaultAction()

            // Return true to indicate we've handled the click.
            true
        }

        if (!Branded.enableAnalyticsTools) {
            menu.removeItem(shareMenuItem.itemId)
        }
    }

    /**
     * Same setup again, with a default style attribute passed to Toolbar.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.video_actionbar, this, true)

        setNavigationIcon(R.drawable.ic_close)
        setNavigationOnClickListener {
            actionCallback?.invoke(Action.MinimizeButtonPressed)
        }
        inflateMenu(R.menu.menu_video)


        setOnMenuItemClickListener { item ->
            MenuItemCompat.getActionProvider(item).onPerformDefaultAction()

            // Return true to indicate we've handled the click.
            true
        }

        if (!Branded.enableAnalyticsTools) {
            menu.removeItem(shareMenuItem.itemId)
        }
    }

    private val titleContainer: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.video_actionbar_title_container)
    }

    private val titleTextView: TextView by lazy(VHXVideoActionBarTitleLookup(this))

    private val subtitleTextView: TextView by lazy {
        findViewById<TextView>(R.id.video_actionbar_subtitle)
    }

    private var video: Video? = null

    /**
     * Stays null until setActionCallback runs, so close-icon taps before then are dropped.
     */
    private var actionCallback: ((Action) -> Unit)? = null
    /**
     * All three flags start true to match a fully shown bar; the setters compare against them, so
     * a repeated call with the same value skips the fade.
     */
    private var showingMinimizeButton: Boolean = true
    private var showingTitleContainer: Boolean = true
    private var showingActionButtons: Boolean = true

    internal val watchListMenuItem: MenuItem by lazy(VHXVideoActionBarWatchListItemLookup(this))

    private val watchListActionProvider: WatchListActionProvider by lazy(VHXVideoActionBarWatchListProviderLookup(this))

    internal val syncMenuItem: MenuItem by lazy {
        menu.findItem(R.id.action_sync)
    }
    /**
     * The sync item's action view must be a VideoSyncButton, or the cast throws on first access.
     */
    private val syncButton: VideoSyncButton by lazy {
        syncMenuItem.actionView as VideoSyncButton
    }
    private val syncButtonActionProvider: SyncVideoActionProvider by lazy {
        MenuItemCompat.getActionProvider(syncMenuItem) as SyncVideoActionProvider
    }

    internal val shareMenuItem: MenuItem by lazy {
        menu.findItem(R.id.action_share)
    }
    private val shareButtonActionProvider: ShareActionProvider by lazy {
        MenuItemCompat.getActionProvider(shareMenuItem) as ShareActionProvider
    }

    /**
     * Both setTitle overrides write into the custom title view rather than the Toolbar's built-in
     * title.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView.text = title
    }

    override fun setTitle(resId: Int) {
        titleTextView.setText(resId)
    }

    private fun updateBarVisibility() {
        // Example: title hidden, close icon hidden, buttons shown gives visible true; only all
        // three false fades the bar to INVISIBLE.
        val visible = showingMinimizeButton || showingTitleContainer || showingActionButtons

        toggleViewVisibilityAnimated(this, if (visible) View.VISIBLE else View.INVISIBLE)
    }

    private fun toggleViewVisibilityAnimated(view: View?, visibility: Int) {
        // The target alpha and the visibility go to both the start and end actions; a null view
        // gets no fade at all.
        val alpha = if (visibility == View.VISIBLE) 1f else 0f

        view?.run {
            animate()
                    .alpha(alpha)
                    .setDuration(ANIMATION_DURATION)
                    .withStartAction(VHXVideoActionBarFadeStart(alpha, this, visibility))
                    .withEndAction(VHXVideoActionBarFadeEnd(alpha, this, visibility))
        }
    }

    fun setVideo(video: Video, parentCollectionId: Long?, parentPurchaseId: Long?) {
        this.video = video

        // The sync button starts tracking the new video's id; the providers below then learn which
        // video and parent ids they act on.
        syncButton.startTracking(video.id)
        syncButtonActionProvider.videoId = video.id
        syncButtonActionProvider.parentPurchaseId = parentPurchaseId

        watchListActionProvider.video = video
        watchListActionProvider.parentCollectionId = parentCollectionId

        shareButtonActionProvider.item = video
    }

    /**
     * The default empty lambda lets callers clear the listener; the same function reaches the
     * close icon and all three providers.
     */
    fun setActionCallback(callback: (Action) -> Unit = {}) {
        actionCallback = callback
        watchListActionProvider.onActionListener = callback
        syncButtonActionProvider.setOnActionListener(callback)
        shareButtonActionProvider.setOnActionListener(callback)
    }

    fun setDescription(description: String?) {
        // A null or blank description is ignored, so the previous subtitle stays on screen.
        if(description.isNullOrBlank()) return

        subtitleTextView.text = description
    }

    fun setDescription(resId: Int) {
        setDescription(context.getString(resId))
    }


    fun setTitleVisible(toggle: Boolean) {
        if(showingTitleContainer != toggle) {
            // The title fades on its own before the whole-bar check below.
            toggleViewVisibilityAnimated(titleContainer, if(toggle) View.VISIBLE else View.INVISIBLE)
            showingTitleContainer = toggle

            updateBarVisibility()
        }
    }


    fun setMinimizeButtonVisible(toggle: Boolean) {
        if(showingMinimizeButton != toggle) {
            // The close icon is swapped out at once rather than faded, by setting or clearing its
            // drawable.
            navigationIcon = if(toggle) ContextCompat.getDrawable(context, R.drawable.ic_close) else null
            showingMinimizeButton = toggle

            updateBarVisibility()
        }
    }

    fun setActionButtonsVisible(toggle: Boolean) {
        if(showingActionButtons != toggle) {
            // After the group is switched, each item is set again so that disabled items stay
            // hidden; for example, with sync disabled and toggle true, sync remains invisible.
            menu.setGroupVisible(R.id.video_menu_group, toggle)
            syncMenuItem.isVisible = syncMenuItem.isEnabled && toggle
            watchListMenuItem.isVisible = watchListMenuItem.isEnabled && toggle
            shareMenuItem.isVisible = shareMenuItem.isEnabled && toggle

            showingActionButtons = toggle

            updateBarVisibility()
        }

    }


    fun setShareButtonVisible(show: Boolean) {
        shareMenuItem.isVisible = shareMenuItem.isEnabled && show
    }

    fun setShareButtonEnabled(enable: Boolean) {
        // Disabling also hides the item, but enabling does not show it; a later
        // setShareButtonVisible(true) is needed.
        shareMenuItem.isEnabled = enable
        if(!enable) shareMenuItem.isVisible = false
    }

    fun setSyncButtonVisible(show: Boolean) {
        syncMenuItem.isVisible = syncMenuItem.isEnabled && show
    }

    fun setSyncButtonEnabled(enable: Boolean) {
        syncMenuItem.isEnabled = enable
        if(!enable) syncMenuItem.isVisible = false
    }

    fun setWatchlistButtonVisible(show: Boolean) {
        watchListMenuItem.isVisible = watchListMenuItem.isEnabled && show
    }

    fun setWatchListButtonEnabled(enable: Boolean) {
        watchListMenuItem.isEnabled = enable
        if(!enable) watchListMenuItem.isVisible = false
    }


    fun setWatchlistButtonSelected(selected: Boolean) {
        // Passes the watch-list selected state on to its provider.
        watchListActionProvider.selected = selected
    }

    /**
     * Runs the watch-list provider's action, as a tap on its menu item would.
     */
    fun performWatchlistAction() {
        watchListActionProvider.onPerformDefaultAction()
    }

    /**
     * Runs the sync provider's default action, as a tap on the sync item would.
     */
    fun performDownloadAction() {
        syncButtonActionProvider.onPerformDefaultAction()
    }


}
