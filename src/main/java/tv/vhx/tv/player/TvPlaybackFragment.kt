/*
 * Plays a video on TV inside Leanback's PlaybackSupportFragment, moving the stock controls into a
 * custom layout and driving them through a TvPlaybackControlGlue backed by a TvPlayerAdapter.
 * Video info arrives from TvPlaybackViewModel on the main thread, and VideoInfoConsumer either
 * starts playback, leaves with a toast, or opens an access gate; waitingGateResult then lets
 * onHiddenChanged resume or leave once the fragment is shown again. Up Next videos fill a list row
 * that is shown below the controls only while it has items. Picking one pushes the current video
 * onto a history stack, and "previous" pops that stack. dispatchKeyEvent and onGenericMotionEvent
 * are plain methods, not framework callbacks, so they run only when the hosting activity calls
 * them.
 */
package tv.vhx.tv.player

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.vhx.model.VHXPlaybackStatus
import com.valrebex.player.vhx.model.VHXVideoInfo
import com.valrebex.player.vhx.model.VHXVideoQuality

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.Stack

import kotlin.math.max

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.Video
import tv.vhx.extension.addToContainer
import tv.vhx.extension.children
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.utils.TypedArrayAdapter
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.util.Branded

class TvPlaybackFragment : PlaybackSupportFragment() {
    /**
     * Scoped to the activity, so this is the same instance the activity and its other fragments
     * see; here it is used only for the subscription-expired message.
     */
    internal val accessViewModel: AccessViewModel by activityViewModels()

    /**
     * Looked up in the activity's view tree on every read; it is null when the fragment is
     * detached or the layout has no such view.
     */
    internal val liveNotStartedView: TextView?
        get() = activity?.findViewById(R.id.tv_live_message)

    /**
     * Built once in setupTransportControls and reused afterwards; it stays null until
     * onViewCreated, so every use goes through a safe call.
     */
    private var playbackControlsGlue: TvPlaybackControlGlue? = null
    /**
     * Latch that makes a held trigger fire one rewind or fast-forward instead of one per motion
     * event.
     */
    private var gamepadTriggerPressed = false
    /**
     * Set when a gate is shown and cleared in onHiddenChanged, so only the first reappearance
     * after a gate is treated as the gate's result.
     */
    private var waitingGateResult = false

    private val upNextAdapter = TypedArrayAdapter<Video>(CardPresenter())
    /**
     * Lazy so a single row instance exists, which lets the rows adapter remove and re-add that
     * same object.
     */
    private val upNextListRow by lazy {
        ListRow(
            HeaderItem(0, VHXApplication.getString(R.string.item_details_tabs_up_next_text)),
            upNextAdapter
        )
    }

    /**
     * Each entry is (videoId, collectionId) of a video the user left through loadVideo; "previous"
     * pops it, and restarts the current video when the stack is empty.
     */
    private val videoHistoryBackStack = Stack<Pair<Long, Long?>>()

    private val disposables = CompositeDisposable()

    private val playbackControlsListener = PlaybackControlsListener(this)
    private val playbackControlsInfoProvider = object : TvPlayerAdapter.InfoProvider {
        override fun getQuality(): VHXVideoQuality? {
            // Only the DASH H.264 adaptive quality is offered; this is null until video info has
            // loaded.
            return model.currentVideoInfo?.getAdaptiveQuality(VHXVideoInfo.AdaptiveType.DASH_H264)
        }

        override fun hasPreviousMedia(): Boolean {
            return videoHistoryBackStack.isNotEmpty()
        }

        override fun hasNextMedia(): Boolean {
            return model.hasUpNext
        }
    }
    private val playerCallback = object : PlaybackGlue.PlayerCallback() {
        override fun onPlayCompleted(glue: PlaybackGlue) {
            super.onPlayCompleted(glue)
            // A finished video either advances to Up Next or closes the player; see
            // notifyVideoEnded.
            notifyVideoEnded()
        }
    }
    private val videoInfoConsumer = VideoInfoConsumer(this)
    /**
     * An error ends the Rx stream, so after it no further video info is received; the fragment
     * logs the error and closes with an error toast.
     */
    private val throwableConsumer = Consumer<Throwable> { throwable ->
        AnalyticsClient.logException(throwable)
        unrecoverableError()
    }

    companion object {
        /**
         * Operator invoke lets callers write TvPlaybackFragment(videoId, collectionId, purchaseId)
         * as if it were a constructor. Null collection or purchase ids leave their keys out of the
         * bundle instead of storing a placeholder value.
         */
        operator fun invoke(
            videoId: Long,
            collectionId: Long?,
            purchaseId: Long?,
            startOver: Boolean = false
        ): TvPlaybackFragment {
            val fragment = TvPlaybackFragment()

            Bundle().apply {
                putLong(VIDEO_ID_EXTRA, videoId)
                collectionId?.let {
                    putLong(COLLECTION_ID_EXTRA, collectionId)
                }
                purchaseId?.let {
                    putLong(PURCHASE_ID_EXTRA, purchaseId)
                }
                putBoolean(PLAYBACK_START_OVER, startOver)

                fragment.arguments = this
            }

            return fragment
        }

        // Companion Arguments names and values
        const val PLAYBACK_START_OVER = "TvPlaybackFragment.PlaybackStartOver"
        const val VIDEO_ID_EXTRA = "TvPlaybackFragment.videoId"
        const val COLLECTION_ID_EXTRA = "TvPlaybackFragment.collectionId"
        const val PURCHASE_ID_EXTRA = "TvPlaybackFragment.purchaseId"

        // The following value is loaded into the WebView used to display ads
        // in attempt to auto-click the skip button.
        private const val CLICK_SKIP_BUTTON_WORKAROUND_JS = "javascript:try{ " +
            "document.getElementsByClassName(\"videoAdUiSkipButton\")[0].click(); " +
            "} catch (e) {}"

        /**
         * The press and release levels differ, so an axis value between 0.45 and 0.5 leaves the
         * latch unchanged. A trigger hovering near the threshold cannot re-fire.
         */
        private const val GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f
        private const val GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f
    }

    /**
     * Scoped to this fragment and built from its arguments bundle, which holds the ids written by
     * invoke.
     */
    internal val model: TvPlaybackViewModel by viewModels {
        TvPlaybackViewModel.Factory(arguments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        backgroundType = BG_LIGHT
        // Only clicks on the Up Next row load a video. Items in any other row, or items that are
        // not Video, are ignored.
        setOnItemViewClickedListener(object : BaseOnItemViewClickedListener<Any> {
            override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                rowItem: Any?
            ) {
                (rowItem as? ListRow)?.let {
                    if (it.adapter == upNextAdapter) {
                        (item as? Video)?.also { video ->
                            loadVideo(video.id, video.upNextCollection?.id)
                        }
                    }
                }
            }
        })

        // Subscribed in onCreate and cleared in onDestroy, so the stream outlives view recreation.
        // observeOn is needed because the consumer touches views and the fragment manager.
        model.videoInfoObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(videoInfoConsumer, throwableConsumer).addToContainer(disposables)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val playbackFragmentView: View = inflater.inflate(
            R.layout.fragment_tv_playback,
            container,
            false
        )

        // We're going to extract the controls portion of the Leanback fragment, overriding the
        // flashy PlaybackSupportFragment video stuff, into our own container.
        val controlsContainerView = super.onCreateView(inflater, container, savedInstanceState)
        controlsContainerView?.let {
            // The spinner is added only when the dock exists and the Leanback root is a ViewGroup;
            // otherwise no progress view is registered.
            val controlsDock: View? = it.findViewById(R.id.playback_controls_dock)
            controlsDock?.let { view: View ->
                (it as? ViewGroup)?.let { container ->
                    val index = container.indexOfChild(view)
                    val progressBar = ProgressBar(it.context, null, android.R.attr.progressBarStyleLarge).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                        visibility = View.INVISIBLE
                    }
                    // Inserts the spinner just before the child that precedes the dock. With the
                    // dock at index 3, the spinner goes to index 2; with the dock at 0, max keeps
                    // it at 0. Earlier children draw underneath later ones.
                    container.addView(progressBar, max(0, index - 1))

                    // Starts invisible; progressBarManager decides when to show it.
                    progressBarManager.setProgressBarView(progressBar)
                }
            }
        }
        // If the container id is missing, the controls view is never attached and no controls
        // appear.
        playbackFragmentView
            .findViewById<FrameLayout>(R.id.tv_playback_fragment_container)
            ?.addView(controlsContainerView)

        return playbackFragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needs the view, so it must run after super.onViewCreated; if the video frame is missing
        // it closes the fragment.
        setupTransportControls()

        (adapter as? ArrayObjectAdapter)?.run {
            (presenterSelector as? ClassPresenterSelector)?.run {
                // Replaces the presenter Leanback uses for every ListRow in the rows adapter,
                // including the Up Next row.
                addClassPresenter(
                    ListRow::class.java,
                    NoShadowListRowPresenter()
                )
            }
        }

        model.upNextVideosLiveData.observe(viewLifecycleOwner, {
            if (it != null) {
                // The diff callback decides which cards rebind, so a change in purchase state
                // alone still refreshes a card.
                upNextAdapter.setItems(it, UpNextDiffCallback())

                (adapter as? ArrayObjectAdapter)?.apply {
                    // Show Up Next only if there are items
                    if (upNextAdapter.size() == 0) {
                        remove(upNextListRow)
                    } else if (size() == 1) {
                        add(size(), upNextListRow)
                    }
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Keeps the screen awake only between onResume and onPause.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses whenever the fragment leaves the foreground, and it does not resume on
        // its own in onResume.
        playbackControlsGlue?.pause()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the video info subscription so the consumer no longer holds this fragment.
        disposables.clear()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // If we're coming back from a gate fragment...
        if (!hidden && waitingGateResult) {
            waitingGateResult = false

            // If we've passed the gate:
            if (PermissionManager.hasPermission()) {
                // Replays the video info that was already loaded, since the view model is not
                // asked to load it again.
                model.currentVideoInfo?.let {
                    startPlayback(it)
                }

                // Refresh Up Next items which were greyed out.
                upNextAdapter.notifyItemRangeChanged(0, upNextAdapter.size())
            } else {
                finishFragment()
            }
        }
    }

    override fun setControlsOverlayAutoHideEnabled(enabled: Boolean) {
        // Forwards only real changes, so repeated calls with the current value are ignored.
        if (enabled != isControlsOverlayAutoHideEnabled) {
            super.setControlsOverlayAutoHideEnabled(enabled)
        }
    }

    /**
     * When the view or video frame is missing, the Elvis branch closes the fragment. When a glue
     * already exists it is kept, and the apply block runs only for a newly built one.
     */
    private fun setupTransportControls() = view?.findViewById<FrameLayout>(R.id.video_frame)?.let { frameLayout ->
        val playerAdapter = TvPlayerAdapter(frameLayout, playbackControlsInfoProvider)
        playbackControlsGlue = (playbackControlsGlue ?: TvPlaybackControlGlue(
            frameLayout,
            playbackControlsListener,
            playerAdapter
        ).apply {
            addPlayerCallback(
                playerCallback
            )
            // Attaching the host binds the glue's controls row to this fragment's rows and
            // overlay.
            host = PlaybackSupportFragmentGlueHost(this@TvPlaybackFragment)
            host.isControlsOverlayAutoHideEnabled = true
            (playbackRowPresenter as? PlaybackTransportRowPresenter)?.secondaryProgressColor = Color.BLUE
            // Playback begins by itself once the adapter reports it is prepared.
            playWhenPrepared()
        })
    } ?: unrecoverableError()

    internal fun subtitlesPressed() {
        // Returns without showing a picker when the current playback has no subtitles or the glue
        // exposes no text tracks.
        val subtitles = playbackControlsGlue?.playbackInfo?.subtitles ?: return
        val textTracks = playbackControlsGlue?.textTracks ?: return
        val wasPlaying = playbackControlsGlue?.isPlaying ?: false

        if (wasPlaying) {
            playbackControlsGlue?.pause()
        }

        val subtitleStringTracks = textTracks.map { it.name }
        val closedCaption =
            textTracks.firstOrNull { it.isClosedCaption }
        // Index is -1 when the stored track id matches no track, so the picker starts with nothing
        // selected.
        val selectedTrackIndex = textTracks.indexOfFirst {
            it.id == VHXApplication.preferences.getTextTrackId(
                model.currentVideoId,
                subtitles,
                closedCaption
            )
        }

        val fragment = TvSubtitlePickerFragment()
        fragment.arguments = Bundle().apply {
            putInt("current_text_track_index", selectedTrackIndex)
            putStringArrayList("text_track_array", ArrayList(subtitleStringTracks))
        }
        fragment.setSubtitleSelectedListener { index ->
            VHXApplication.preferences.setTextTrackId(model.currentVideoId, textTracks.getOrNull(index)?.id)
            playbackControlsGlue?.selectTextTrack(index)
        }
        // Playback resumes on dismiss only if it was playing when the picker opened.
        fragment.setOnDismissListener {
            if (wasPlaying) {
                playbackControlsGlue?.play()
            }
        }
        GuidedStepSupportFragment.add(parentFragmentManager, fragment, R.id.subtitle_picker_container)
    }

    internal fun startPlayback(
        videoInfo: VHXVideoInfo,
        configureBuilder: ((PlaybackInfo.Builder) -> Unit)? = null
    ) {
        // No-op while the glue has not been created yet.
        playbackControlsGlue?.startPlayback(videoInfo, configureBuilder)
    }

    private fun notifyVideoEnded() {
        // Auto-advance needs both an Up Next video and the continuous playback preference;
        // otherwise the player closes.
        if (model.hasUpNext && VHXApplication.preferences.continuousPlayback) {
            playbackControlsGlue?.next()
        } else {
            finishFragment()
        }
    }

    internal fun loadVideo(videoId: Long, collectionId: Long?) {
        // Start loading new video
        videoHistoryBackStack.push(Pair(model.currentVideoId, model.currentCollectionId))
        model.loadVideo(videoId, collectionId)
    }

    internal fun finishFragment(@StringRes toastMessageRes: Int? = null) = parentFragmentManager.run {
        // The toast appears only when a back stack entry was actually popped.
        if (popBackStackAllowingStateLoss() && toastMessageRes != null) {
            VHXApplication.showToast(toastMessageRes)
        }
    }

    internal fun showIasGateIfPossible() {
        // A logged-in user whose brand disables sign-up gets a message and then leaves, with no
        // gate shown. Otherwise the gate is chosen in this order: subscription gate if logged in,
        // sign-in if sign-up is disabled and there is no restore button, else the roadblock gate.
        if (VHXApplication.preferences.isLoggedIn && Branded.disableSignUp) {
            context?.let {
                accessViewModel.showSubscriptionExpiredMessage(it) { finishFragment() }
            }
            return
        } else {
            val fragment: GateFragment = when {
                VHXApplication.preferences.isLoggedIn -> {
                    SubscriptionGateFragment()
                }
                Branded.disableSignUp && !Branded.hasRestoreButton -> {
                    AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN)
                }
                else -> {
                    RoadblockGateFragment()
                }
            }

            (activity as? TvHomeActivity)?.navigateToFragment(fragment)

            // Set even when the activity is not a TvHomeActivity and no gate was shown.
            waitingGateResult = true
        }
    }

    internal fun unrecoverableError() {
        finishFragment(R.string.general_content_load_title_error)
    }

    fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        // A null event reads as both triggers released.
        val triggerLeft = event?.getAxisValue(MotionEvent.AXIS_LTRIGGER) ?: 0.0f
        val triggerRight = event?.getAxisValue(MotionEvent.AXIS_RTRIGGER) ?: 0.0f

        when {
            // Example: left at 0.6 with the latch off rewinds and sets the latch. A following 0.48
            // matches no branch and returns false, and 0.3 with right at 0 releases and returns
            // true.
            triggerLeft > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed -> {
                playbackControlsGlue?.rewind()
                gamepadTriggerPressed = true
                return true
            }
            triggerRight > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed -> {
                playbackControlsGlue?.fastForward()
                gamepadTriggerPressed = true
                return true
            }
            // Returns true for every idle event with both triggers below the release level, not
            // only for the one that clears the latch.
            triggerLeft < GAMEPAD_TRIGGER_INTENSITY_OFF && triggerRight < GAMEPAD_TRIGGER_INTENSITY_OFF -> {
                gamepadTriggerPressed = false
                return true
            }
        }
        return false
    }

    /**
     * Clicks the ad's skip button when a confirm key is pressed while an ad is shown
     * without the playback controls.
     */
    fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // All three must hold: an ad is showing, the controls overlay is hidden, and the key is a
        // confirm key.
        val displayingAdAndHidingControls = playbackControlsGlue?.isDisplayingAd == true &&
                !isControlsOverlayVisible &&
                isConfirmKey(event)

        if (displayingAdAndHidingControls) {
            // Uses only the first child of the ad container, and does nothing unless that child is
            // a WebView. The event is still reported as handled.
            playbackControlsGlue?.playerAdapter?.customAdControlsContainer
                ?.let { it.children.firstOrNull() as? WebView }
                ?.loadUrl(CLICK_SKIP_BUTTON_WORKAROUND_JS)
        }

        return displayingAdAndHidingControls
    }

    /**
     * Determines if a [KeyEvent] is a "confirm" key.
     *
     * @return **true** if the key indicates "confirm"; **false** otherwise.
     */
    private fun isConfirmKey(event: KeyEvent?): Boolean {
        return when (event?.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> true
            else -> false
        }
    }

    /**
     * Routes glue button callbacks back into the fragment; it reads the fragment's private state
     * directly.
     */
    private class PlaybackControlsListener(val fragment: TvPlaybackFragment) : TvPlaybackControlGlue.Listener {
        override fun onClosedCaptionsClicked() {
            fragment.subtitlesPressed()
        }

        override fun onRequestNextVideoClicked() {
            fragment.playbackControlsGlue?.next()
        }

        override fun onRequestPreviousVideoClicked() {
            // Popping does not push the current video, so moving back leaves no entry for
            // returning forward.
            if (fragment.videoHistoryBackStack.isNotEmpty()) {
                val pair = fragment.videoHistoryBackStack.pop()

                // Start loading new video
                fragment.model.loadVideo(pair.first, pair.second)
            } else {
                // With no history, "previous" restarts the current video instead.
                fragment.playbackControlsGlue?.restart()
            }
        }

        override fun onBackPressedFromPlaybackControlPresenter() {
            fragment.run {
                // Back pauses a playing video first; only a back press while paused closes the
                // player.
                if (playbackControlsGlue?.isPlaying == true) {
                    playbackControlsGlue?.pause()
                } else {
                    finishFragment()
                }
            }
        }
    }

    private class UpNextDiffCallback : DiffCallback<Video>() {
        /**
         * Cards are matched by id only.
         */
        override fun areItemsTheSame(oldItem: Video, newItem: Video) = oldItem.id == newItem.id

        // Hack required to notify list to change Up Next purchase state
        override fun areContentsTheSame(oldItem: Video, newItem: Video) = oldItem.onDemandPurchaseOnly == newItem.onDemandPurchaseOnly
    }

    /**
     * Starts playback or shows a gate depending on the video's playback status.
     */
    private class VideoInfoConsumer(val fragment: TvPlaybackFragment) : Consumer<VHXVideoInfo> {
        override fun accept(videoInfo: VHXVideoInfo) {
            fragment.apply {
                when (videoInfo.playbackStatus) {
                    VHXPlaybackStatus.PLAYABLE -> {
                        startPlayback(videoInfo)

                        // Inform user if playback will be limited to a trailer
                        val isTruncated = model.currentLegacyVideoInfo?.isTrailerTruncated == true
                        // The toast appears only with no purchase id and legacy info marking the
                        // trailer as truncated; missing legacy info counts as not truncated.
                        if (model.currentPurchaseId == null && isTruncated) {
                            VHXApplication.showToast(R.string.tv_player_item_subscribe_label)
                        }
                    }
                    VHXPlaybackStatus.UPGRADE -> {
                        VHXApplication.showToast(R.string.plans_upgrade_message)
                        finishFragment()
                    }
                    // Both statuses go through the same gate logic, which may close the player
                    // instead of showing a gate.
                    VHXPlaybackStatus.UNPLAYABLE, VHXPlaybackStatus.AUTHORIZE -> {
                        showIasGateIfPossible()
                    }
                    else -> {
                        // no-op if PLAYBACK_STATUS_UNKNOWN
                    }
                }
            }
        }
    }
}
