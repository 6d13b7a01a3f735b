/*
 * Shows one video's detail screen and drives its player. Arguments from newInstance select the
 * video; onViewCreated runs setupViews and then loadVideoInfo, and loadVideo combines the video,
 * its subtitles and its saved play position into currentTrackInfo before setupViewsWithVideo fills
 * the views. Playback starts through startPlayer, which asks the host activity's player service
 * for a player, and setupPlayer attaches controls, listeners and full-screen handling to the
 * current player. The constraints object holds the layout state (expanded, collapsed, dismissed or
 * full screen); expand, collapse and dismissPlayerContainer change it with transitions, pausing
 * the player and resuming it through wasPlaying. goToVideo and loadNewVideo reset every per-video
 * flag and subscription and reload in place, keeping a history stack that back presses walk, while
 * access checks for comments, the watchlist and downloads go through dispatchAuthorizedAction and
 * end in onAccessGranted or handleForbiddenAction.
 */
package tv.vhx.video

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.controls.VimeoPlayerControlProfile
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.controls.VimeoPlayerControlsConfig
import com.valrebex.player.core.FullscreenBehavior
import com.valrebex.player.core.Subtitle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Stack
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import tv.vhx.BaseFragment
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.video.LiveStatus
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.contentType
import tv.vhx.api.models.video.parentName
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.extension.ViewAnimationExtensionsFadeInStart
import tv.vhx.extension.debugLog
import tv.vhx.extension.hideThumb
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.lazyBind
import tv.vhx.extension.setAppCompatSplitTrack
import tv.vhx.extension.setPadding
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.util.Branded
import tv.vhx.util.DateUtils
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.TrackInfo
import tv.vhx.video.playback.VHXFullscreenBehavior
import tv.vhx.video.playback.VHXVideoPlayer

/**
 * Playback and layout state live in plain fields shared with the helper objects constructed with
 * this fragment, which is why most fields are internal. The video, started, ended, isLoadingVideo,
 * wasPlaying and autoPlay fields describe the current video, and loadNewVideo resets them together
 * whenever the shown video changes.
 */
class VideoDetailFragment : ModalBaseFragment() {

    companion object {
        const val TAG = "tv.vhx.video.VideoDetailFragment"

        /**
         * Argument keys. onCreate, onResume and goToVideo rewrite the same Bundle in place, so a
         * key's value can differ from what the caller first passed.
         */
        const val VIDEO_ID_EXTRA = "VideoDetail.videoId"
        const val COLLECTION_ID_EXTRA = "VideoDetail.collectionId"
        const val AUTOPLAY_EXTRA = "VideoDetail.autoplay"
        const val FULLSCREEN_EXTRA = "VideoDetail.fullscreen"
        const val COLOR_EXTRA = "VideoDetail.color"
        const val NO_WATCHLIST_EXTRA = "VideoDetail.noWatchlist"
        const val NO_SHARE_EXTRA = "VideoDetail.hideShare"
        const val PURCHASE_ID_EXTRA = "VideoDetail.purchaseId"
        const val PURCHASE_BUTTON_TEXT_EXTRA = "VideoDetail.purchaseButtonText"
        const val FIXED_FULLSCREEN_EXTRA = "VideoDetail.FixedFullscreen"

        private const val ANIMATION_DURATION: Long = 200
        private const val FADE_DURATION: Long = 200

        /**
         * Time limits in milliseconds for starting playback: 25 * 1000 = 25000 when casting and 15
         * * 1000 = 15000 for local playback. startPlaybackTimeout picks between them.
         */
        private const val START_CAST_PLAYBACK_TIMEOUT: Long = 25 * 1000
        private const val START_LOCAL_PLAYBACK_TIMEOUT: Long = 15 * 1000

        /**
         * Full screen is stored only if the caller asks for it and
         * PermissionManager.hasPermission() is true, and onCreate narrows it further. A null
         * collectionId leaves the key out, so later reads get their -1 default. A purchaseId also
         * stores the button text and sets NO_WATCHLIST_EXTRA; with purchaseId null the button text
         * is dropped even if given. currentTrackInfo is seeded with the id, and loadNewVideo
         * compares against its trackID.
         */
        fun newInstance(
            videoId: Long,
            collectionId: Long? = null,
            onFullscreen: Boolean = false,
            purchaseId: Long? = null,
            purchaseButtonText: String? = null
        ): VideoDetailFragment {
            val fragment =  VideoDetailFragment()
            val args = Bundle()

            fragment.currentTrackInfo = TrackInfo(videoId)

            args.putLong(VIDEO_ID_EXTRA, videoId)

            val startOnFullscreen = onFullscreen && PermissionManager.hasPermission()
            args.putBoolean(FULLSCREEN_EXTRA, startOnFullscreen)

            collectionId?.let {
                args.putLong(COLLECTION_ID_EXTRA, collectionId)
            }

            purchaseId?.let {
                args.putLong(PURCHASE_ID_EXTRA, purchaseId)
                args.putString(PURCHASE_BUTTON_TEXT_EXTRA, purchaseButtonText)
                args.putBoolean(NO_WATCHLIST_EXTRA, true)
            }

            fragment.arguments = args
            return fragment
        }

        /**
         * Builds the trailer variant with only the id and FIXED_FULLSCREEN_EXTRA. onCreate turns
         * that flag into a non-modal layout, and loadVideoInfo turns it into fixed full-screen
         * mode with hidden top controls.
         */
        fun newInstanceForTrailer(videoId: Long) : VideoDetailFragment {
            val fragment =  VideoDetailFragment()
            val args = Bundle()
            args.putLong(VIDEO_ID_EXTRA, videoId)
            args.putBoolean(FIXED_FULLSCREEN_EXTRA, true)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Black overlay that onCreateAnimation adds on a full-screen entrance. A non-null value also
     * marks that the overlay was already added, so it is added at most once.
     */
    internal var cinematicFadeView: View? = null
    /**
     * Colour read from COLOR_EXTRA, used for the tab indicator and the track accent. When it is
     * null, the track accent falls back to Branded.focusColor.
     */
    internal var customAccentColor: Int? = null
    internal var fixedFullscreenMode = false

    /**
     * Read from FULLSCREEN_EXTRA by loadVideoInfo.
     */
    internal var shouldGoFullscreen: Boolean = false
    /**
     * True when onCreate postponed the enter transition. In that case setupViewsWithVideo skips
     * its thumbnail fade-out.
     */
    internal var postponedEnterAnimation: Boolean = false

    /**
     * Set only in onViewCreated, and only when the container view is bound. refreshLayout, expand,
     * collapse, isCollapsed and isDismissed all read it, and a read before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var constraints: VideoDetailConstraints

    /**
     * Decor view system UI flags captured at view creation and written back in onDestroy.
     */
    private var initialSystemUiVisibilityFlags: Int? = null
    internal var closeNoHistory = false

    /**
     * Set when collapsing, dismissing or pausing the fragment stops a playing player. expand and
     * onResume restart playback from it and then clear it.
     */
    private var wasPlaying: Boolean = false
    /**
     * Records whether an ad was on screen when the access gate opened; onEnteredForeground resumes
     * playback from it.
     */
    private var wasPlayingAd: Boolean = false

    /**
     * Start position used for trailers and whenever the play state request fails.
     */
    internal var initialTime: Long = 0

    internal var hideTopControls = false

    /**
     * Set true when the fragment backs out or is removed and the player is destroyed; reset to
     * false on every resume.
     */
    internal var cancelLoading = false

    internal var autoPlay = false

    /**
     * Actions that need access. The last one requested is stored and replayed by onAccessGranted
     * once access is confirmed.
     */
    enum class AuthorizedAction {
        DOWNLOAD,
        COMMENT,
        MY_LIST
    }

    /**
     * Implemented by child fragments that must follow the player's layout state.
     * notifyUiStateChangeToChildFragments calls every such child after each expand, collapse or
     * dismiss.
     */
    interface VideoDetailUiStateListener {
        fun onVideoDetailUiStateChanged(current: UiState)

        enum class UiState {
            COLLAPSED,
            DISMISSED,
            EXPANDED
        }
    }

    /**
     * Never cleared once set, so a later onAuthenticateStateChanged that finds permission replays
     * the same action again.
     */
    private var lastAuthorizedAction: AuthorizedAction? = null

    internal val isFullscreen get() = vhxFullscreenBehavior.isFullscreen

    private val compositeDisposable = CompositeDisposable()
    /**
     * Created lazily from a store and a factory built around this fragment. It supplies the TVOD
     * access data and the user permission refresh.
     */
    private val accessViewModel: AccessViewModel by createViewModelLazy(
        AccessViewModel::class,
        VideoDetailFragmentActivityViewModelStore(this),
        VideoDetailFragmentActivityViewModelFactory(this)
    )

    /**
     * Evaluated on every read, so connecting to or disconnecting from a cast device between reads
     * changes the limit.
     */
    internal val startPlaybackTimeout get() = if (isConnectedToChromecast()) START_CAST_PLAYBACK_TIMEOUT else START_LOCAL_PLAYBACK_TIMEOUT

    /**
     * Starts the player at once only when asked to play while a video is already loaded. Otherwise
     * the flag waits until loadVideo's last emission, or its error handler after a video was
     * shown, calls startPlayer. startPlayer itself ignores the call while started or
     * isLoadingVideo is set.
     */
    internal fun setPlayWhenReady(value: Boolean) {
        if (value && video != null) {
            startPlayer()
        }

        playWhenReady = value
    }

    /**
     * Each read asks the home activity for its cast manager, and the callback stores the result in
     * the backing field. The read returns whatever the field holds at that moment, which is null
     * when there is no home activity and nothing was stored before.
     */
    internal var castManager: CastManager? = null
        get() {
            homeActivity?.requestCastManager {
                field = it
            }
            return field
        }

    internal var videoPagerAdapter: VideoPagerAdapter? = null
    /**
     * Shared with the player that setupPlayer configures; isFullscreen reads from it.
     */
    val vhxFullscreenBehavior = VHXFullscreenBehavior(preventExitOnLandscapeRotation = false)

    /**
     * Views are bound lazily by id and typed as nullable, so each use goes through ?. and does
     * nothing when the view is missing.
     */
    private val container: ConstraintLayout? by lazyBind(R.id.container)
    internal val video_top_bar: VHXVideoActionBar? by lazyBind(R.id.video_top_bar)
    internal val comment_box: CommentBox? by lazyBind(R.id.comment_box)
    internal val video_error_view: VideoErrorView? by lazyBind(R.id.video_error_view)
    private val video_detail_loading: FrameLayout? by lazyBind(R.id.video_detail_loading)
    internal val video_wrapper: FrameLayout? by lazyBind(R.id.video_wrapper)
    internal val metadata_cast_and_crew: RecyclerView? by lazyBind(R.id.metadata_cast_and_crew)

    private val collapsed_close_button: ImageView? by lazyBind(R.id.collapsed_close_button)
    private val video_player_container: ConstraintLayout? by lazyBind(R.id.video_player_container)
    private val video_thumbnail_collapsed: ImageView? by lazyBind(R.id.video_thumbnail_collapsed)
    private val collapsed_info_container: ConstraintLayout? by lazyBind(R.id.collapsed_info_container)
    internal val outer_seek_bar: AppCompatSeekBar? by lazyBind(R.id.outer_seek_bar)

    private val tab_layout: TabLayout? by lazyBind(R.id.tab_layout)
    private val view_pager: ViewPager? by lazyBind(R.id.view_pager)

    internal val metadata_parent_title: TextView? by lazyBind(R.id.metadata_parent_title)
    internal val video_info_title: TextView? by lazyBind(R.id.video_info_title)
    internal val collapsed_title: TextView? by lazyBind(R.id.collapsed_title)
    internal val video_info_subtitle: TextView? by lazyBind(R.id.video_info_subtitle)
    internal val collapsed_subtitle: TextView? by lazyBind(R.id.collapsed_subtitle)

    internal val tags_metadata_title: AppCompatTextView? by lazyBind(R.id.tags_metadata_title)
    internal val tags_metadata: AppCompatTextView? by lazyBind(R.id.tags_metadata)

    internal val video_expandable_description: ExpandableTextView? by lazyBind(R.id.video_expandable_description)
    internal val view_less_textview: TextView? by lazyBind(R.id.view_less_textview)
    internal val metadata_container: LinearLayout? by lazyBind(R.id.metadata_container)
    internal val video_thumbnail: ImageView? by lazyBind(R.id.video_thumbnail)

    private val info_scrollview: NestedScrollView? by lazyBind(R.id.info_scrollview)
    private val info_and_tabs_bar_layout: AppBarLayout? by lazyBind(R.id.info_and_tabs_bar_layout)
    private val buffering_progress_bar: ProgressBar? by lazyBind(R.id.buffering_progress_bar)

    private val play_button: ImageView? by lazyBind(R.id.play_button)

    private val purchase_button_group: FrameLayout? by lazyBind(R.id.purchase_button_group)
    private val purchase_button: AppCompatTextView? by lazyBind(R.id.purchase_button)

    internal var player: VHXVideoPlayer? = null

    /**
     * ended marks finished playback; onPlayerContainerClicked replays from 0 and clears it.
     * isLoadingVideo blocks a second startPlayer request while one is pending.
     */
    internal var started: Boolean = false // First play
    internal var ended: Boolean = false
    internal var isLoadingVideo: Boolean = false

    /**
     * Pending play request, written only through setPlayWhenReady and read by loadVideo.
     */
    private var playWhenReady: Boolean = false
    internal var shouldGoToNextVideo: Boolean = false

    internal var video: Video? = null
    /**
     * Holds the title, timecode, subtitles, colour and content type handed to the player. Its
     * trackID is also the key loadNewVideo uses to skip reloading the current video.
     */
    internal var currentTrackInfo = TrackInfo()

    /**
     * Holds per-video subscriptions, cleared on every video change, back-out and destroy.
     * compositeDisposable holds the permission checks and is cleared only in onDestroy.
     */
    internal val disposables = CompositeDisposable()
    internal val productApiClient: VimeoOTTApiClient.ProductApiClient = VimeoOTTApiClient.getBrandedProductApiClient()
    internal var playbackRequestDisposable: Disposable? = null

    // On back pressed history stack used
    internal val videoHistoryBackStack = Stack<Pair<Long, Long?>>()

    /**
     * Created on first use. All of its callbacks are removed in onStop and before a new video
     * loads, so no pending timeout outlives the video that scheduled it.
     */
    internal val timeoutHandler: Handler by lazy(VideoDetailFragmentTimeoutHandler)

    private val vhxVideoPlayerListener = VideoDetailFragmentPlayerListener(this)

    val vimeoPlayerControlsListener: VimeoPlayerControls.VimeoPlayerControlsListener = VideoDetailFragmentControlsListener(this)

    fun getVideo() : Video? {
        return video
    }

    /**
     * Only replaces the field; nothing is reloaded or redrawn.
     */
    fun setVideo(video: Video?) {
        this.video = video
    }

    /**
     * Tablets use the modal layout unless a fixed full-screen trailer is shown. The autoplay used
     * for the full-screen rewrite comes from AUTOPLAY_EXTRA or, when that key is absent, the user
     * preference. For example, a full-screen request with autoplay off stores false, and so does
     * any request made while casting.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        useModalLayout = Device.type == Device.Type.TABLET

        val args = arguments
        if (args != null) {
            // Start on fullscreen only with autoplay and when not casting
            args.putBoolean(
                FULLSCREEN_EXTRA,
                args.getBoolean(AUTOPLAY_EXTRA, VHXApplication.preferences.autoplay) &&
                        args.getBoolean(FULLSCREEN_EXTRA, false) &&
                        !isConnectedToChromecast()
            )

            // A trailer drops the modal layout and keeps its enter transition running. A normal
            // start that did not end up full screen postpones the transition and records that in
            // postponedEnterAnimation.
            if (args.getBoolean(FIXED_FULLSCREEN_EXTRA, false)) {
                useModalLayout = false
            } else if (!args.getBoolean(FULLSCREEN_EXTRA, false)) {
                // Do not perform shared transition element animation enter transition when starting fullscreen
                postponeEnterTransition()
                postponedEnterAnimation = true
            }
        }
    }

    /**
     * The keep-screen-on flag added here is cleared again in onPause.
     */
    override fun onResume() {
        super.onResume()
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cancelLoading = false

        // Resolves autoplay once, from the argument or else the preference default, and writes it
        // back. Later resumes therefore keep this value even if the preference changes meanwhile.
        arguments?.let {
            autoPlay = it.getBoolean(AUTOPLAY_EXTRA, VHXApplication.preferences.autoplay)
            it.putBoolean(AUTOPLAY_EXTRA, autoPlay)
        }

        // On resume handle back pressed from sub-fragments
        var fragment: BaseFragment? = findCommentDetailFragment()
        // Only a comment detail child or, failing that, the activity's gate fragment counts as a
        // sub-fragment here. The presence of either blocks the automatic replay below.
        if (fragment == null) {
            fragment = homeActivity?.findGateFragment()
        }

        (fragment as? CommentDetailFragment)?.let {
            // A comment detail left open for a different video, for example after goToVideo
            // switched videos, is popped together with every entry above it.
            if (it.arguments?.getLong(CommentDetailFragment.COMMENT_VIDEO_ID_EXTRA) != video?.id) {
                childFragmentManager.popBackStack("tv.vhx.comment.CommentDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        // Play again and refresh view if collapsed only if resuming from user comment no other fragment.
        if (!isConnectedToChromecast() && fragment == null && wasPlaying && !ended && !isCollapsed() && !isDismissed()) {
            // Replay runs only when every condition above holds. wasPlaying is then cleared, so a
            // second resume does not replay again.
            player?.play()
            wasPlaying = false
        }

        videoPagerAdapter?.refreshComments()

        // Reapplies full screen on the player whenever the shared behavior still reports full
        // screen after a resume.
        if (isFullscreen) {
            player?.enterFullscreen()
        }
    }

    /**
     * A non-empty transition_name argument links the thumbnail to the caller's shared element. The
     * player container and its children are excluded, so only the image scales, and the rest fades
     * in after 50 ms over 250 ms. Without that argument, or below API 21, no transitions are set
     * here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflate(inflater, R.layout.fragment_video_detail, container)

        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById<View>(R.id.video_thumbnail)?.let { imageView ->
                arguments?.getString("transition_name")?.let {
                    if (it.isNotEmpty()) {
                        ViewCompat.setTransitionName(imageView, it)
                        val transition = TransitionInflater.from(context!!)
                            .inflateTransition(R.transition.image_scale_transition)
                            .excludeTarget(R.id.video_player_container, true)
                            .excludeChildren(R.id.video_player_container, true)
                        sharedElementEnterTransition = transition
                        enterTransition = Fade().setStartDelay(50).setDuration(250)
                    }
                }
            }
        }

        return view
    }

    /**
     * Order matters here. constraints is built before anything reads it, setupViews wires
     * listeners before loadVideoInfo reads the arguments, and refreshLayout runs last so that the
     * fixedFullscreenMode just read from the arguments decides the first layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps any previously saved flags when there is no activity window.
        initialSystemUiVisibilityFlags = activity?.window?.decorView?.systemUiVisibility ?: initialSystemUiVisibilityFlags

        container?.let { constraints = VideoDetailConstraints(it, modalWidth) }

        // Tablets get padding on the info and pager views and keep their orientation. Phones are
        // locked to portrait unless one of the full-screen fields is already set.
        if (Device.type == Device.Type.TABLET) {
            val tabletMargin = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
            info_scrollview?.setPadding(left = tabletMargin, top = tabletMargin, right = tabletMargin)
            view_pager?.setPadding(left = tabletMargin, right = tabletMargin)
        } else if (!shouldGoFullscreen && !fixedFullscreenMode) {
            // Forcing orientation portrait
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Setup views
        setupViews()

        arguments?.let {
            loadVideoInfo(it)
        }

        refreshLayout(isFullscreen)
    }

    /**
     * Passes isFragmentPaused as true explicitly rather than relying on the default. While
     * casting, the service's cast playlist is cleared and then refilled with the current up-next
     * items when the adapter has any.
     */
    override fun onPause() {
        super.onPause()

        stopPlaybackIfNeeded(isFragmentPaused = true)
        if (isConnectedToChromecast()) {
            homeActivity?.requestVHXPlayerService {
                it.castPlaylist.clear()
                videoPagerAdapter?.upNextItems?.let { items ->
                    it.castPlaylist.addAll(items)
                }
            }
        }

        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Uses the default isFragmentPaused, which is true once the fragment is no longer resumed. It
     * then drops pending timeout callbacks so none fire after the fragment stops.
     */
    override fun onStop() {
        super.onStop()

        stopPlaybackIfNeeded()
        timeoutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Detaches the player listener, restores the system UI flags saved at view creation when there
     * are any, and clears both subscription containers.
     */
    override fun onDestroy() {
        super.onDestroy()

        player?.removeListener(vhxVideoPlayerListener)

        activity?.let { act ->
            // Restore initial system UI visibility
            initialSystemUiVisibilityFlags?.let { flags ->
                act.window?.decorView?.systemUiVisibility = flags
            }
        }
        disposables.clear()
        compositeDisposable.clear()
    }

    /**
     * The cinematic entrance runs only when entering with either full-screen flag and no overlay
     * yet. It sets full-screen decor flags, adds a black view over the content and returns
     * fade_in. If the root view is not a ViewGroup, the default animation is used. Modal exits on
     * tablets use slow_fade_out instead.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val args = arguments
        // Cinematic fade in animation
        if (args != null &&
            enter &&
            (args.getBoolean(FIXED_FULLSCREEN_EXTRA, false) || args.getBoolean(FULLSCREEN_EXTRA, false)) &&
            cinematicFadeView == null
        ) {
            (view as? ViewGroup)?.let { group ->
                activity?.let { act ->
                    act.window?.decorView?.systemUiVisibility = VHXFullscreenBehavior.getSystemUiFullscreenFlags(act)
                }
                val fadeInView = View(group.context).apply {
                    setBackgroundColor(Color.BLACK)
                }
                cinematicFadeView = fadeInView
                group.addView(fadeInView)
                return AnimationUtils.loadAnimation(group.context, R.anim.fade_in)
            }
            // Customize dismiss animation for tablets
        } else if (!enter && Device.Type.TABLET == Device.type && useModalLayout) {
            return AnimationUtils.loadAnimation(context, R.anim.slow_fade_out)
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    /**
     * The full-screen layout is kept only in landscape, so rotating to portrait lays out the
     * expanded state. In picture-in-picture, rotation changes nothing here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // If new config is portrait mode => exit full screen
        if (!isInPictureInPictureMode) {
            refreshLayout(isFullscreen && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        }
    }

    /**
     * Entering picture-in-picture hides the top bar and forces the full-screen layout. Leaving it
     * restores the layout from isFullscreen, and shows the play button when nothing has started
     * yet and an existing player is not playing.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        if (isInPictureInPictureMode) {
            video_top_bar?.visibility = View.INVISIBLE
            refreshLayout(true)
        } else {
            video_top_bar?.visibility = View.VISIBLE
            refreshLayout(isFullscreen)
        }

        if (!isInPictureInPictureMode && !started && player?.isPlaying() == false) {
            showPlayButton()
        }
    }

    /**
     * Back is handled by the first case that matches, in this order: an open comment detail, a
     * collapsed player, a dismissed player, full screen, an open metadata search, a no-history
     * close, the history stack, then a plain exit. Returning true consumes the press; returning
     * false lets the activity pop this fragment.
     */
    override fun onBackPressed(): Boolean {
        if (popCommentDetailFragmentIfNeeded()) {
            videoPagerAdapter?.refreshComments()
        } else if (isCollapsed()) {
            closeMetadataSearch()
        } else if (isDismissed()) {
            // When the player is dismissed, the return transition is cut down to a slide on phones
            // plus an instant shared-element fade that excludes the thumbnail, player and info
            // views, so nothing animates back to the caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                container?.isTransitionGroup = false
            }
            if (Device.type == Device.Type.PHONE) {
                returnTransition = Slide()
            }
            sharedElementReturnTransition = Fade().setDuration(0L)
                .excludeTarget(R.id.video_thumbnail, true)
                .excludeTarget(R.id.video_player_container, true)
                .excludeTarget(R.id.video_info_container, true)
            return false
        } else if (isFullscreen) {
            // If currently fullscreen => exit full screen
            player?.toggleFullscreen()
        } else if (childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") != null) {
            // With a search open and the player expanded, back dismisses the player instead of
            // leaving, and the search refreshes itself when its results are empty.
            dismissPlayerContainer()

            val fragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")
            (fragment as? MetadataSearchFragment)?.refreshIfEmpty()
        } else if (closeNoHistory || fixedFullscreenMode) {
            // In full screen, a one-shot listener waits for the full-screen exit, removes itself,
            // and then repeats the back press. The fragment therefore leaves only after full
            // screen has ended.
            if (isFullscreen) {
                vhxFullscreenBehavior.addOnFullscreenStateChangedListener(object : FullscreenBehavior.OnFullscreenStateChangedListener {
                    override fun onChange(isFullscreen: Boolean) {
                        vhxFullscreenBehavior.removeOnFullscreenStateChangedListener(this)
                        activity?.onBackPressed()
                    }
                })

                vhxFullscreenBehavior.exitFullscreen()
            } else {
                // Reset return transitions
                if (videoHistoryBackStack.isNotEmpty()) {
                    returnTransition = Slide()
                    sharedElementReturnTransition = Fade().excludeTarget(R.id.video_thumbnail, true)
                }
                disposables.clear()
                return false
            }
        } else if (!isCollapsed() && !isDismissed() && videoHistoryBackStack.isNotEmpty()) {
            // Pop history stack
            vimeoPlayerControlsListener.goToPreviousMedia()
        } else {
            // No history stack => exit fragment
            if (isConnectedToChromecast()) {
                // While casting, the service's player is left running and only the fragment
                // closes.
                return false
            }

            // Loading is marked cancelled before the service is asked to destroy the player and
            // the per-video subscriptions are cleared.
            cancelLoading = true

            homeActivity?.requestVHXPlayerService(VideoDetailFragmentBackDestroyPlayer)

            disposables.clear()

            return false
        }

        return true
    }

    /**
     * Resumes playback only when an ad was on screen when the gate opened and the player is
     * neither collapsed nor dismissed.
     */
    override fun onEnteredForeground() {
        if (wasPlayingAd && !isCollapsed() && !isDismissed()) {
            player?.play()
        }
        super.onEnteredForeground()
    }

    /**
     * Tapping the dim background counts as a close without history, which onBackPressed then
     * handles by leaving directly.
     */
    override fun onDimBackgroundPressed(): Unit? {
        closeNoHistory = true
        return super.onDimBackgroundPressed()
    }

    /**
     * Replays the stored authorized action whenever the new login state has permission. The
     * comment box permissions are refreshed in either case.
     */
    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        if (PermissionManager.hasPermission()) {
            onAccessGranted()
        }

        comment_box?.updateCommentBoxPermissions()
    }

    /**
     * Does nothing and returns null while casting. Otherwise a local player is paused when a gate
     * is showing or the player is collapsed or dismissed. It is also paused when it is playing,
     * has not ended, the fragment is paused, background audio is off, no error is shown and
     * picture-in-picture is off. For example, leaving the app while playing with background audio
     * on keeps playback going. wasPlaying is OR-ed, so an earlier true survives. A fragment being
     * removed also has the service's player destroyed.
     */
    private fun stopPlaybackIfNeeded(isFragmentPaused: Boolean = !isResumed): Unit? {
        return homeActivity?.takeIf { !isConnectedToChromecast() }?.requestVHXPlayerService { service ->
            val currentPlayer = service.currentPlayer
            if (currentPlayer != null && !currentPlayer.isCasting()) {
                val isGateShowing = homeActivity?.findGateFragment() != null
                val isSuperCollapsed = isCollapsed() || isDismissed()
                val shouldPauseVideo =
                    (isGateShowing || isSuperCollapsed) ||
                            (currentPlayer.isPlaying() && !ended &&
                                    isFragmentPaused && !VHXApplication.preferences.backgroundAudio &&
                                    video_error_view?.isShown != true &&
                                    !isInPictureInPictureMode)

                debugLog("is playing: ${currentPlayer.isPlaying()}, is paused: $isFragmentPaused")

                if (shouldPauseVideo) {
                    wasPlaying = wasPlaying || currentPlayer.isPlaying()
                    // Pause playback when fragment is paused
                    currentPlayer.pause()
                }
            }

            if (isRemoving && !isConnectedToChromecast()) {
                // Fragment is being dismissed, cancel playback
                cancelLoading = true
                service.destroyPlayer()
            }
        }
    }

    // Constraints graph
    internal fun refreshLayout(isFullscreen: Boolean) {
        // fixedFullscreenMode forces the full-screen layout whatever is passed, and that branch
        // turns off the modal layout. The other branch restores the modal layout on tablets and
        // applies the expanded state only when the player is neither collapsed nor dismissed, so a
        // minimized player keeps its shape.
        val fullscreen = isFullscreen || fixedFullscreenMode

        if (fullscreen) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

            // Reset layout to fullscreen
            constraints.applyConstraints(VideoDetailConstraints.State.FULL_SCREEN)
            useModalLayout = false
        } else {
            useModalLayout = Device.type == Device.Type.TABLET

            if (!isCollapsed() && !isDismissed()) {
                video_detail_loading?.let {
                    // The loader's visibility is saved and written back, so applying the expanded
                    // constraints cannot change whether the loader shows.
                    val loadingSpinnerVisibility = it.visibility

                    constraints.applyConstraints(VideoDetailConstraints.State.EXPANDED)
                    it.visibility = loadingSpinnerVisibility
                }
            }

            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    // Views
    private fun setupViews() {
        // Seek bar styling comes first, then every click target is wired. The collapsed close
        // button dismisses the player, the collapsed thumbnail and info expand it, and the player
        // container handler receives 1000 ms and this fragment.
        setupOuterSeekBar()

        video_wrapper?.setBackgroundColor(Color.BLACK)
        metadata_cast_and_crew?.isNestedScrollingEnabled = false

        collapsed_close_button?.setOnClickListener {
            dismissPlayerContainer()
        }
        video_player_container?.let {
            it.setOnClickListener(VideoDetailFragmentPlayerContainerClick(it, TimeUnit.SECONDS.toMillis(1), this))
        }
        video_thumbnail_collapsed?.setOnClickListener { expand() }
        collapsed_info_container?.setOnClickListener { expand() }
        video_error_view?.setActionPressed(VideoDetailFragmentErrorAction(this))
        // Minimize marks a no-history close, pops any comment detail and sends back to the
        // activity. Closing a top-bar dialog re-enters full screen if it was active, and a
        // forbidden watchlist or download action maps to its authorized action.
        video_top_bar?.setActionCallback { action ->
            when (action) {
                is VHXVideoActionBar.Action.MinimizeButtonPressed -> {
                    closeNoHistory = true
                    popCommentDetailFragmentIfNeeded()
                    homeActivity?.onBackPressed()
                }
                is VHXVideoActionBar.Action.DialogDismiss -> {
                    if (isFullscreen) {
                        vhxFullscreenBehavior.enterFullscreen()
                    }
                }
                is VHXVideoActionBar.Action.Forbidden -> {
                    val authorizedAction = when (action.target) {
                        VHXVideoActionBar.Action.Forbidden.Target.WATCH_LIST -> AuthorizedAction.MY_LIST
                        VHXVideoActionBar.Action.Forbidden.Target.DOWNLOAD -> AuthorizedAction.DOWNLOAD
                    }
                    dispatchAuthorizedAction(authorizedAction)
                }
            }
        }
    }

    /**
     * Turns off the split track and hides the thumb. Only a pure white brand progress colour
     * triggers the grey recolouring, done with tint lists on API 21 and above and with a colour
     * filter on the progress drawable below that.
     */
    private fun setupOuterSeekBar() {
        outer_seek_bar?.let {
            it.setAppCompatSplitTrack(false)
            it.hideThumb()

            if (Branded.progressBarColor == Color.WHITE) {
                // Change default thumb color
                it.thumb.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    it.thumbTintList = ColorStateList.valueOf(Color.GRAY)
                    it.progressTintList = ColorStateList.valueOf(Color.GRAY)
                } else {
                    it.progressDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
                }
            }
        }
    }

    /**
     * A positive collection id from the arguments wins. A missing key gives -1, and a stored 0 or
     * any negative value is ignored too; all of these fall back to the video's canonical
     * collection, which may be null. For example, arguments holding 12 return 12 even when the
     * canonical collection is 40.
     */
    internal fun getParentCollectionId(video: Video): Long? {
        var collectionId: Long? = null
        arguments?.let {
            val id = it.getLong(COLLECTION_ID_EXTRA, -1)

            if (id > 0) {
                collectionId = id
            }
        }

        if (collectionId == null) {
            collectionId = video.canonicalCollection?.id
        }

        return collectionId
    }

    /**
     * Returns the purchase id only when a positive one was passed, and null otherwise.
     */
    internal fun getParentPurchaseId(): Long? {
        var purchaseID: Long? = null
        arguments?.let {
            val id = it.getLong(PURCHASE_ID_EXTRA, -1)

            if (id > 0) {
                purchaseID = id
            }
        }

        return purchaseID
    }

    /**
     * Configures the button only when the last TVOD access belongs to this fragment's purchase id.
     * Visibility follows availableToPurchase and the label comes from the access. Returns null
     * when no such access is loaded.
     */
    internal fun setupPurchaseButton(): Unit? {
        return accessViewModel.lastTvodAccessLiveData.value?.takeIf { access ->
            access.productId == getParentPurchaseId()
        }?.let { access ->
            purchase_button_group?.isVisible = access.availableToPurchase
            purchase_button?.text = access.getLabel()
            purchase_button?.let {
                it.setOnClickListener(VideoDetailFragmentPurchaseButtonClick(it, TimeUnit.SECONDS.toMillis(1), this))
            }
        }
    }

    /**
     * Does nothing until video is set. A forbidden comment opens the subscription gate, a
     * permission request goes through dispatchAuthorizedAction as COMMENT, and a posted comment
     * reloads the comment list.
     */
    internal fun setupCommentBox(): Unit? {
        return video?.let {
            comment_box?.configureForVideo(it, getParentCollectionId(it), getParentPurchaseId()) { action ->
                when (action) {
                    is CommentBox.Action.Forbidden -> {
                        homeActivity?.launchSubscriptionGateIfNeeded(LaunchAnimation.SLIDE)
                    }
                    is CommentBox.Action.RequestPermission -> {
                        dispatchAuthorizedAction(AuthorizedAction.COMMENT)
                    }
                    is CommentBox.Action.CommentPosted -> {
                        videoPagerAdapter?.refreshComments()
                    }
                }
            }
        }
    }

    private fun findCommentDetailFragment(): CommentDetailFragment? {
        return childFragmentManager.findFragmentByTag("tv.vhx.comment.CommentDetailFragment") as? CommentDetailFragment
    }

    /**
     * The tag and the back stack name are the same string, which is what findCommentDetailFragment
     * and popCommentDetailFragmentIfNeeded look up. The commit allows state loss, so it also goes
     * through after state is saved. It returns the commit id, or null when no video is loaded.
     */
    private fun presentCommentDetailForComment(comment: Comment): Int? {
        val theVideo = video
        if (theVideo != null) {
            val transaction = childFragmentManager.beginTransaction()
            val fragment = CommentDetailFragment.newInstance(
                theVideo,
                comment,
                VideoDetailFragmentCommentDetailAction(theVideo, this, comment)
            )
            transaction.setReorderingAllowed(true)
            transaction.setCustomAnimations(
                R.anim.push_up_in,
                0,
                0,
                R.anim.push_down_out
            )
            transaction.add(R.id.video_info_container, fragment, "tv.vhx.comment.CommentDetailFragment")
            transaction.addToBackStack("tv.vhx.comment.CommentDetailFragment")
            return transaction.commitAllowingStateLoss()
        }
        return null
    }

    /**
     * Pops the comment detail entry and everything above it at once. After state is saved,
     * popBackStackImmediate throws IllegalStateException, which is logged; false is returned then,
     * and also when no such entry exists.
     */
    private fun popCommentDetailFragmentIfNeeded(): Boolean {
        var result = false
        try {
            result = childFragmentManager.popBackStackImmediate("tv.vhx.comment.CommentDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState() has being called")
            e.printStackTrace()
        }

        return result
    }

    // Up next
    internal fun loadUpNextAndSetupPager(onFinished: () -> Unit = VideoDetailFragmentUpNextNoAction) {
        // When the cast receiver already plays this video, up next is rebuilt from the player
        // service with no network request. Otherwise the API is asked with the argument collection
        // id (-1 if absent) and the purchase id, working on the io scheduler and delivering on the
        // main thread; that subscription is cleared along with the other per-video ones.
        // onFinished is handed to whichever path runs.
        this.video?.let { video ->
            if (isVideoPlayingOnChromecast(video.id)) {
                // Don't do any request if already playing up next item on chromecast
                homeActivity?.requestVHXPlayerService(VideoDetailFragmentCastUpNext(video, this, onFinished))
            } else {
                val parentPurchaseId = getParentPurchaseId()
                val collectionId = arguments?.getLong(COLLECTION_ID_EXTRA, -1L)
                productApiClient.video(video.id).upNextVideos(collectionId, parentPurchaseId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = VideoDetailFragmentUpNextFailed(video, this, onFinished),
                        onSuccess = VideoDetailFragmentUpNextLoaded(video, this, onFinished)
                    )
                    .addTo(disposables)
            }
        }
    }

    /**
     * The old adapter's tab listeners are removed first, so tab selections stop reaching the
     * adapter being replaced.
     */
    internal fun setupVideoPager(video: Video, upNextItems: List<Video>) {
        if (videoPagerAdapter != null) {
            tab_layout?.clearOnTabSelectedListeners()
        }

        videoPagerAdapter = VideoPagerAdapter(
            video,
            upNextItems,
            comment_box,
            video_detail_loading
        ).apply {
            // Up-next selections are ignored until the postponed enter transition has started. A
            // selected video opens in place with the current autoplay setting and is pushed onto
            // the history stack.
            setOnUpNextItemActionCallback { action ->
                if (action is VHXListItemHolder.ItemAction.Selected && hasStartedPostponedTransition) {
                    (action.item as? Video)?.let { video ->
                        goToVideo(
                            videoId = video.id,
                            upNextCollectionId = video.upNextCollection?.id,
                            autoPlay = autoPlay,
                            addToVideoHistoryBackStack = true
                        )
                    }
                }
            }

            setOnCommentSelectedListener { comment ->
                presentCommentDetailForComment(comment)
            }

            view_pager?.adapter = this
            // With no tabs there is only the info page, so the description stays expanded and the
            // info layout fills the screen.
            setDescriptionViewAlwaysExpanded(!hasTabs)

            tab_layout?.takeIf { hasTabs }?.let { tabLayout ->
                tabLayout.setupWithViewPager(view_pager, false)
                customAccentColor?.let {
                    tabLayout.setSelectedTabIndicatorColor(it)
                }

                tabLayout.addOnTabSelectedListener(VideoDetailFragmentTabSelectedListener(view_pager!!, this@VideoDetailFragment))
            }
        }

        // The next-media control is enabled only when up next has items.
        player?.controls?.setHasNextMedia(upNextItems.isNotEmpty())
    }

    // Video info
    private fun loadVideoInfo(args: Bundle) {
        // Trailers use fixed full-screen mode and hide the top controls.
        fixedFullscreenMode = args.getBoolean(FIXED_FULLSCREEN_EXTRA, false)

        hideTopControls = args.getBoolean(FIXED_FULLSCREEN_EXTRA, false)

        // A value of -1 means no colour was passed.
        val color = args.getInt(COLOR_EXTRA, -1)
        customAccentColor = if (color != -1) color else null

        shouldGoFullscreen = args.getBoolean(FULLSCREEN_EXTRA, false)

        // A missing, zero or negative id shows an error toast and leaves through the activity's
        // back press.
        val videoId = args.getLong(VIDEO_ID_EXTRA, 0).takeIf { it > 0 }

        if (videoId != null) {
            loadVideo(videoId, args)
        } else {
            // Show toast if we could not load video info
            ToastHelper.showToast(context, R.string.general_content_load_title_error)
            activity?.onBackPressed()
        }
    }

    private fun loadVideo(videoId: Long, args: Bundle) {
        // Update offline content of this video if it has been downloaded
        context?.let { ctx ->
            VimeoOTTApiClient.offlineContentApi.get(videoId)
                .subscribeOn(Schedulers.io())
                .filter(VideoDetailFragmentLoadVideoDisposableClosure1x1)
                .flatMapSingle(VideoDetailFragmentLoadVideoDisposableClosure1x2(ctx))
                .subscribeBy(onError = VideoDetailFragmentLoadVideoDisposableClosure1x3)
                .addTo(disposables)
        }

        val videoAPI = productApiClient.video(videoId)
        // Online, the combined fetch strategy runs without cache. Offline, only local data is
        // read, and useCache marks each result as both the first and the last.
        val (priority, useCache) =
            if (ConnectivityHelper.hasNetworkAccess) {
                Pair(VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.COMBINED, false)
            } else {
                Pair(VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.LOCAL, true)
            }

        // combineLatest emits only after all three sources have produced a value, then again
        // whenever any of them emits. Subtitle and play-state failures are replaced with empty
        // subtitles and initialTime, so they cannot end the stream; only a video failure reaches
        // onError.
        disposables.add(Observable.combineLatest<Video, List<Subtitle>, Long, Boolean>(
            videoAPI.get(priority).toObservable(),

            videoAPI.subtitles()
                .map(VideoDetailFragmentPlayerSubtitles)
                .onErrorReturn(VideoDetailFragmentNoSubtitles)
                .toObservable(),

            videoAPI.playState()
                .map {
                    // A completed video restarts at 0. Otherwise trailers use initialTime and
                    // other videos resume at the saved timecode.
                    if (it.completed) {
                        0.toLong()
                    } else {
                        if (!fixedFullscreenMode) {
                            it.timeCode
                        } else {
                            initialTime
                        }
                    }
                }
                .onErrorReturn { initialTime }
                .toObservable(),

            Function3 { theVideo: Video, theSubtitles: List<Subtitle>, theTimeCode: Long ->
                val hasVideo = this.video != null
                // With network and no video stored yet, the first result gives false, so onNext
                // treats it as the first emission and does not start playback. Any later result,
                // with video already set, gives true. Offline, every result gives true. The screen
                // event below is sent only while no video was stored.
                val isLastEmission = useCache || hasVideo
                // The video is stored before the track info is built, so the error handler and
                // later emissions can see it. The track colour keeps only the low 24 bits, so
                // 0xFF3366CC formats as "#3366CC". The ad link is kept only when ads are enabled
                // in preferences, and trailers report the content type "trailer".
                this.video = theVideo
                if (!hasVideo) {
                    AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, getParentCollectionId(theVideo), videoId, getParentPurchaseId())
                }

                // Set info to print info on player controls view
                currentTrackInfo = TrackInfo(
                    trackID = theVideo.id,
                    trackTitle = theVideo.title ?: theVideo.name,
                    adURI = theVideo.links.advertising?.href?.takeIf { VHXApplication.preferences.adsEnabled },
                    initialTimecode = theTimeCode,
                    subtitles = theSubtitles,
                    trackDescription = theVideo.getDescriptionPlainText(),
                    trackDuration = theVideo.duration.seconds,
                    trackThumbnailURL = theVideo.thumbnail.medium,
                    trackAccentColor = String.format("#%06X", 0xFFFFFF and (customAccentColor ?: Branded.focusColor)),
                    parentName = theVideo.parentName,
                    contentType = if (fixedFullscreenMode) "trailer" else theVideo.contentType,
                    isLiveStream = theVideo.isLiveStream
                )

                isLastEmission
            }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    val hasVideo = this.video != null

                    if (it.isGeoBlockingException()) {
                        // Geo-blocking sends a dedicated screen event using whatever video was
                        // already stored, then leaves the screen.
                        AnalyticsClient.sendScreenEvent(
                            Screen.UNAVAILABLE_GEOBLOCKED,
                            this.video?.let { theVideo -> getParentCollectionId(theVideo) },
                            this.video?.id,
                            getParentPurchaseId()
                        )
                        VHXApplication.showToast(R.string.video_player_errors_geoblocked_message_error)
                        activity?.onBackPressed()
                    } else if (!hasVideo) {
                        VHXApplication.showToast(R.string.general_content_load_title_error)
                        activity?.onBackPressed()
                    } else if (playWhenReady) {
                        // A failure after a video was already shown keeps the screen and still
                        // honours a pending play request.
                        startPlayer()
                    }
                },
                onNext = { lastEmission ->
                    val firstEmission = useCache || !lastEmission
                    video?.let { theVideo ->
                        setupViewsWithVideo(args, theVideo, firstEmission)
                    }

                    if (lastEmission && playWhenReady) {
                        startPlayer()
                    }
                }
            )
        )
    }

    /**
     * All setup helpers are built here and run together by setupAction. On a first emission
     * without a postponed enter, the play button is hidden and the thumbnail fades out over 200 ms
     * before the setup runs; otherwise the setup runs at once.
     */
    private fun setupViewsWithVideo(args: Bundle, video: Video, firstEmission: Boolean = true) {
        // Subscribe on video detail info loaded complete
        val setupTitle = VideoDetailFragmentTitleSetup(this)

        val setupSubtitle = VideoDetailFragmentSubtitleSetup(this)
        val setupTags = VideoDetailFragmentTagsSetup(this)
        val setupCastAndCrew = VideoDetailFragmentCastAndCrewSetup(this)

        val setupDescription = VideoDetailFragmentDescriptionSetup(this)
        val setupTopBar = VideoDetailFragmentTopBarSetup(this, args)
        val setupThumbnail = VideoDetailFragmentThumbnailSetup(this)
        val setupAction = VideoDetailFragmentVideoSetup(this, video, args, setupTitle, firstEmission, setupTopBar, setupSubtitle, setupTags, setupDescription, setupCastAndCrew, setupThumbnail)

        if (firstEmission && !postponedEnterAnimation) {
            hidePlayButton(false)
            video_thumbnail?.let {
                it.animate()
                    .alpha(0f)
                    .setDuration(ANIMATION_DURATION)
                    .withEndAction(VideoDetailFragmentSetupAfterFadeOut(it, setupAction))
                    .start()
            }
        } else {
            setupAction()
        }
    }

    // UI Changes
    private fun setDescriptionViewAlwaysExpanded(expanded: Boolean) {
        // When always expanded, the tab bar is hidden and the app bar layout fills its parent with
        // the scrolling behavior. Otherwise it wraps its content with the normal AppBarLayout
        // behavior above the tabs.
        info_scrollview?.setOnTouchListener(VideoDetailFragmentInfoScrollTouch(expanded))

        video_expandable_description?.alwaysExpanded = expanded

        tab_layout?.visibility = if (expanded) View.GONE else View.VISIBLE

        (info_and_tabs_bar_layout?.layoutParams as? CoordinatorLayout.LayoutParams)?.let {
            it.behavior = if (expanded) AppBarLayout.ScrollingViewBehavior() else AppBarLayout.Behavior()
            it.height = if (expanded) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    // Playback
    internal fun isConnectedToChromecast(): Boolean {
        // Comparing with true makes a missing cast manager count as not connected.
        return castManager?.isConnected == true
    }

    internal fun isVideoPlayingOnChromecast(videoID: Long): Boolean {
        // A missing cast manager or playback info gives null, which never equals a video id.
        return castManager?.playbackInfo?.getVideoId() == videoID
    }

    /**
     * Runs once per video, because started or isLoadingVideo blocks repeats until loadNewVideo
     * clears them. Any earlier playback request is disposed before the player service is asked for
     * a player in the video wrapper. Without a wrapper view nothing is requested, although
     * isLoadingVideo is still set.
     */
    internal fun startPlayer() {
        if (!started && !isLoadingVideo) {
            playbackRequestDisposable?.dispose()
            hidePlayButton(true)
            isLoadingVideo = true

            video_wrapper?.let {
                homeActivity?.requestVHXPlayerService(VideoDetailFragmentStartPlayer(it, this))
            }
        }
    }

    /**
     * The error type is picked in this order: a TimeoutException, then casting, then no network,
     * then generic. While casting, a DRM callback together with the VHX receiver selects
     * CAST_NOT_SUPPORTED. For example, a timeout while casting still shows TIMEOUT. Afterwards the
     * player is paused, its controls are hidden and the top bar buttons are shown.
     */
    internal fun showErrorMessage(exception: Throwable? = null) {
        // If there is no connectivity
        val hasNoConnectivity = !NetworkHelper.isNetworkAvailable(context)

        val playbackInfo = player?.playbackInfo
        val hasDrmErrorCallback = playbackInfo != null && playbackInfo.mediaDrmCallback != null

        val errorType = when {
            exception is TimeoutException -> VideoErrorView.ErrorType.TIMEOUT
            isConnectedToChromecast() -> {
                if (hasDrmErrorCallback && Branded.isUsingVhxReceiver()) {
                    VideoErrorView.ErrorType.CAST_NOT_SUPPORTED
                } else {
                    VideoErrorView.ErrorType.CAST
                }
            }
            hasNoConnectivity -> VideoErrorView.ErrorType.NETWORK
            else -> VideoErrorView.ErrorType.GENERIC
        }

        video_error_view?.showAs(errorType)

        hidePlayButton(true)

        // If loaded pause playback
        player?.pause()
        player?.controls?.hideAllControls()
        video_top_bar?.setActionButtonsVisible(true)
        video_top_bar?.setMinimizeButtonVisible(true)
    }

    /**
     * Brings back the player controls that showErrorMessage hid.
     */
    internal fun hideErrorMessage() {
        video_error_view?.hide()

        // Reset top controls
        player?.controls?.showAllControls()
    }

    /**
     * Returns the screen to its pre-play look. The play button is not shown in picture-in-picture.
     */
    internal fun resetPlayer() {
        // Hide controls
        player?.controls?.hide()

        // Hide video wrapper
        hideVideoWrapper()

        if (!isInPictureInPictureMode) {
            // Show play button
            showPlayButton()
        }
    }

    /**
     * Needs both a context and a player. The old controls are removed from the player's listener
     * lists before new VimeoPlayerControls replace them, so events do not reach both. Continuous
     * playback is on only for logged-in users who enabled it. Live streams show a scheduled or
     * ended message depending on liveStatus, and other statuses show nothing. Trailers get the
     * fixed full-screen profile. The shared full-screen behavior receives the current activity.
     */
    internal fun setupPlayer() {
        context?.let { ctx ->
            player?.let { player ->
                player.addListener(vhxVideoPlayerListener)

                player.controls?.let { oldControls ->
                    player.removeVideoPlayerListener(oldControls)
                    player.removeVideoPlayerAdListener(oldControls)
                }

                val vimeoPlayerControls = VimeoPlayerControls(player, ctx)
                vimeoPlayerControls.setControlsListener(vimeoPlayerControlsListener)

                val continuousPlayback = if (VHXApplication.preferences.isLoggedIn()) {
                    VHXApplication.preferences.continuousPlayback
                } else {
                    false
                }

                val outerSeekBar = outer_seek_bar

                // The scheduled text falls back to the no-date message when there is no video or
                // no scheduled time.
                val dateString = video?.let {
                    it.scheduledAt?.let { date ->
                        player.context.getString(R.string.video_player_live_event_scheduled_text) + "\n" + DateUtils.getFormattedDateTime(date, true)
                    }
                } ?: player.context.getString(R.string.video_player_live_event_scheduled_no_date_text)

                val endedMessage = player.context.getString(R.string.video_player_live_event_ended_text)
                vimeoPlayerControls.setConfig(VimeoPlayerControlsConfig(continuousPlayback, outerSeekBar, liveEventNotStartedMessage = dateString, liveEventFinishedMessage = endedMessage))
                // The previous-media control is offered only when the history stack holds an
                // earlier video.
                vimeoPlayerControls.setHasPreviousMedia(videoHistoryBackStack.isNotEmpty())

                if (video?.isLiveStream == true) {
                    when (video?.liveStatus) {
                        LiveStatus.ENDED -> vimeoPlayerControls.showLiveMessage(vimeoPlayerControls.config.liveEventFinishedMessage)
                        LiveStatus.PENDING -> vimeoPlayerControls.showLiveMessage(vimeoPlayerControls.config.liveEventNotStartedMessage)
                    }
                } else if (fixedFullscreenMode) {
                    vimeoPlayerControls.setProfile(VimeoPlayerControlProfile.FIXED_FULLSCREEN)
                }

                vimeoPlayerControls.setCustomBufferingSpinner(buffering_progress_bar)
                player.controls = vimeoPlayerControls
                player.fullscreenBehavior = vhxFullscreenBehavior.apply {
                    ownerActivity = this@VideoDetailFragment.activity
                }
            }
        }
    }

    /**
     * Fades the wrapper in from alpha 0 over 300 ms and resets the outer seek bar to 0 with its
     * thumb hidden.
     */
    internal fun showVideoWrapper() {
        video_wrapper?.let {
            it.alpha = 0f
            it.animate()
                .alpha(1f)
                .setDuration(300L)
                .withStartAction(ViewAnimationExtensionsFadeInStart(it))
                .withEndAction(VideoDetailFragmentVideoWrapperShown(it))
                .start()
        }

        // Reset outer seek bar progress
        outer_seek_bar?.let {
            it.progress = 0
            it.hideThumb()
        }
    }

    /**
     * Fades the wrapper out over 300 ms and hides the buffering spinner and the outer seek bar,
     * resetting its progress to 0.
     */
    internal fun hideVideoWrapper() {
        video_wrapper?.let {
            it.animate()
                .alpha(0f)
                .setDuration(300L)
                .withEndAction(VideoDetailFragmentVideoWrapperHidden(it))
                .start()
        }

        // Hide buffering spinner
        buffering_progress_bar?.visibility = View.INVISIBLE

        // Reset outer seek bar progress
        outer_seek_bar?.let {
            it.visibility = View.INVISIBLE
            it.progress = 0
            it.hideThumb()
        }
    }

    /**
     * The play button is shown only when the error view exists and is not on screen. A hidden
     * button becomes visible and fades to full opacity over 200 ms, and a visible but partly faded
     * one finishes fading in. The top bar buttons are shown in every case.
     */
    internal fun showPlayButton() {
        video_error_view?.takeIf { !it.isShown }?.let {
            play_button?.let {
                if (it.visibility != View.VISIBLE) {
                    it.visibility = View.VISIBLE
                    it.animate().cancel()
                    it.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).start()
                } else if (it.alpha < 1.0f) {
                    it.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).start()
                }
            }
        }

        video_top_bar?.setMinimizeButtonVisible(true)
        video_top_bar?.setActionButtonsVisible(true)
    }

    /**
     * Only a visible button is hidden, either at once or with a 200 ms fade that ends by making it
     * gone.
     */
    internal fun hidePlayButton(animated: Boolean) {
        play_button?.let {
            if (it.visibility == View.VISIBLE) {
                if (animated) {
                    ViewCompat.animate(it).alpha(0.0F).setDuration(ANIMATION_DURATION)
                        .withEndAction(VideoDetailFragmentPlayButtonGone(it)).start()
                } else {
                    it.visibility = View.GONE
                }
            }
        }
    }

    // Access
    internal fun dispatchAuthorizedAction(authorizedAction: AuthorizedAction) {
        // The action is stored first so onAccessGranted can replay it. With a purchase id,
        // PurchaseManager decides access and the subscription check is skipped. Without one, the
        // user's permissions are refreshed.
        lastAuthorizedAction = authorizedAction

        getParentPurchaseId() ?.let { parentPurchaseId ->
            if (PurchaseManager.hasAccess(parentPurchaseId)) {
                onAccessGranted()
            } else {
                homeActivity?.closeVideoAndOpenPurchaseDialog()
            }
            return
        }

        updateUserPermission()
    }

    /**
     * Only ACTIVE grants access. Any other status, including null from an error, opens the
     * subscribe flow.
     */
    internal fun updateUserPermission() {
        accessViewModel
            .updateUserPermissions()
            .subscribe { userPermission: SubscriptionStatus?, error: Throwable? ->
                if (userPermission == SubscriptionStatus.ACTIVE) {
                    onAccessGranted()
                } else {
                    handleForbiddenAction()
                }
            }
            .addTo(compositeDisposable)
    }

    /**
     * Opens the access gate and records whether an ad is on screen. A visible cinematic overlay
     * gets the theme status bar flags back and fades out after 100 ms. A player that has not
     * started, or has ended, shows the play button; one that is loading or playing is paused.
     */
    private fun handleForbiddenAction() {
        showSubscribeDialog()

        wasPlayingAd = player?.isDisplayingAd == true

        cinematicFadeView?.let {
            // Reset status bar flags
            if (it.visibility == View.VISIBLE) {
                activity?.window?.decorView?.systemUiVisibility =
                    ThemeManager.getThemeStatusBarFlags(activity) or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                it.postDelayed(VideoDetailFragmentCinematicFadeOut(it), 100)
            }
        }

        if ((!started && !isLoadingVideo) || ended) {
            showPlayButton()
        } else if (isLoadingVideo || player?.isPlaying() == true) {
            // After resuming, if video started and is playing, will stay playing so pause it
            player?.pause()
        }
    }

    /**
     * A collapsed player expands. An ended one replays from 0, through startPlayer for a live
     * stream and directly on the player otherwise. In any other state, play is requested through
     * setPlayWhenReady.
     */
    internal fun onPlayerContainerClicked() {
        if (isCollapsed()) {
            expand()
        } else {
            if (ended) {
                player?.playbackInfo?.initialTime = 0
                when (video?.isLiveStream == true) {
                    true -> startPlayer()
                    false -> {
                        player?.startPlayback()
                        hidePlayButton(false)
                    }
                }
                ended = false
            } else {
                setPlayWhenReady(true)
            }
        }
    }

    // Purchase
    private fun showSubscribeDialog() {
        // Should be in portrait mode
        vhxFullscreenBehavior.exitFullscreen()

        homeActivity?.launchAccessGate(LaunchAnimation.SLIDE)
    }

    // Access Manager permission handler
    private fun onAccessGranted() {
        // Refreshes the comment permissions and up next, then runs the last authorized action. A
        // comment goes to the open comment detail, or, when none is found, opens the keyboard in
        // the comment box.
        comment_box?.updateCommentBoxPermissions()

        videoPagerAdapter?.reloadUpNext()

        lastAuthorizedAction?.let {
            when (it) {
                AuthorizedAction.COMMENT -> {
                    findCommentDetailFragment()?.updateCommentPermissions() ?: comment_box?.showKeyboard()
                }
                AuthorizedAction.MY_LIST -> video_top_bar?.performWatchlistAction()
                AuthorizedAction.DOWNLOAD -> video_top_bar?.performDownloadAction()
            }
        }
    }

    // Play next video
    internal fun goToVideo(videoId: Long, upNextCollectionId: Long? = null, autoPlay: Boolean = true, addToVideoHistoryBackStack: Boolean = false) {
        // Ignored while the fragment is not visible. With addToVideoHistoryBackStack, the current
        // video is pushed with its collection id. The new arguments keep the colour and purchase
        // id and carry the current full-screen state, and autoplay is allowed only while resumed.
        // upNextCollectionId wins over the current collection; an absent one carries over as -1,
        // which getParentCollectionId ignores. The fragment's arguments are replaced only while
        // resumed.
        if (!isVisible) return

        val parentCollectionId = arguments?.getLong(COLLECTION_ID_EXTRA, -1)

        // Add to history stack on force play, allowing to go back to this video
        video?.id?.takeIf { addToVideoHistoryBackStack }?.let {
            videoHistoryBackStack.push(Pair(it, parentCollectionId))
        }

        // Show Up Next video
        val extras = Bundle()
        extras.putLong(VIDEO_ID_EXTRA, videoId)
        customAccentColor?.let {
            extras.putInt(COLOR_EXTRA, it)
        }
        extras.putBoolean(AUTOPLAY_EXTRA, autoPlay && isResumed)
        extras.putBoolean(FULLSCREEN_EXTRA, isFullscreen)
        (upNextCollectionId ?: parentCollectionId)?.let {
            extras.putLong(COLLECTION_ID_EXTRA, it)
        }
        getParentPurchaseId()?.let {
            extras.putLong(PURCHASE_ID_EXTRA, it)
        }

        if (isResumed) {
            arguments = extras
        }

        loadNewVideo(extras)
    }

    /**
     * Expands the player unless it is full screen, sending the screen event only when the id
     * matches the stored video. A non-negative id equal to the current track is not reloaded: the
     * loader is hidden and the method returns, so selecting the playing video 7 again only hides
     * the loader. Otherwise every per-video flag, pending callback and subscription is reset and
     * the service's player is destroyed before loadVideoInfo starts over.
     */
    fun loadNewVideo(args: Bundle) {
        val videoId = args.getLong(VIDEO_ID_EXTRA, -1L)

        if (!isFullscreen) {
            expand(showLoader = true, dispatchScreenEvent = video != null && videoId == video?.id)
        }

        if (videoId >= 0L && videoId == currentTrackInfo.trackID) {
            video_detail_loading?.visibility = View.INVISIBLE
            return
        }

        timeoutHandler.removeCallbacksAndMessages(null)
        player?.controls?.setControlsListener(null)
        popCommentDetailFragmentIfNeeded()

        // Clearing video makes loadVideo's combiner treat the next result as the first one, which
        // sends the screen event again.
        video = null

        autoPlay = false
        started = false
        isLoadingVideo = false
        wasPlaying = false
        ended = false

        setPlayWhenReady(false)

        playbackRequestDisposable?.dispose()
        disposables.clear()

        homeActivity?.requestVHXPlayerService(VideoDetailFragmentNewVideoDestroyPlayer)

        hideErrorMessage()
        hideVideoWrapper()

        loadVideoInfo(args)
    }

    // Metadata search
    internal fun showMetadataSearch(metadata: Metadata) {
        // An existing search fragment is updated after the collapse finishes. Otherwise a new one
        // is added to the search container and started once the collapse ends.
        val fragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")

        if (fragment is MetadataSearchFragment) {
            collapse {
                fragment.setMetadata(
                    metadata,
                    video?.let { getParentCollectionId(it) },
                    video?.id
                )
            }
        } else {
            val newMetadataSearchFragment = MetadataSearchFragment.newInstance(
                metadata,
                video?.let { getParentCollectionId(it) },
                video?.id
            )

            childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_fast, 0, 0, R.anim.fade_out_fast)
                .add(R.id.container_metadata_search, newMetadataSearchFragment, "tv.vhx.video.metadata.MetadataSearchFragment")
                .setReorderingAllowed(true)
                .commit()

            collapse(VideoDetailFragmentStartMetadataSearch(newMetadataSearchFragment))
        }
    }

    // Expand and Collapse
    private fun expand(showLoader: Boolean = false, dispatchScreenEvent: Boolean = true, endAction: () -> Unit = VideoDetailFragmentExpandNoAction) {
        // When already expanded, only the loader may fade in over 300 ms before endAction;
        // otherwise endAction runs at once. Otherwise any search fragment is disposed and the
        // expanded constraints are applied with a transition. When that transition ends, a player
        // paused by collapse or dismiss resumes, and then endAction runs. The screen event is sent
        // unless the caller turns it off.
        if (constraints.state == VideoDetailConstraints.State.EXPANDED) {
            if (showLoader) {
                video_detail_loading?.let {
                    it.animate()
                        .alpha(1f)
                        .setDuration(300L)
                        .withStartAction(ViewAnimationExtensionsFadeInStart(it))
                        .withEndAction(VideoDetailFragmentExpandAfterFadeIn(it, endAction))
                        .start()
                }
            } else {
                endAction()
            }
            return
        }

        val fragment =
            childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") as? MetadataSearchFragment
        fragment?.dispose()

        // Copying the drawable before the transition keeps both thumbnails showing the same image
        // while they animate.
        if (video_thumbnail_collapsed?.drawable != video_thumbnail?.drawable) {
            video_thumbnail_collapsed?.setImageDrawable(video_thumbnail?.drawable)
        }

        val wasDismissed = isDismissed()
        val transition = ExpandVideoDetailTransition(wasDismissed) { _ ->
            if (wasPlaying) {
                player?.play()
                wasPlaying = false
            }
            endAction()
        }

        val theContainer = container
        if (theContainer != null) {
            TransitionManager.beginDelayedTransition(theContainer, transition)
        }
        constraints.applyConstraints(VideoDetailConstraints.State.EXPANDED, transition)

        if (!showLoader) {
            video_detail_loading?.visibility = View.INVISIBLE
        }

        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.EXPANDED)

        if (dispatchScreenEvent) {
            AnalyticsClient.sendScreenEvent(
                Screen.VIDEO_DETAIL,
                video?.let {
                    getParentCollectionId(it)
                },
                video?.id,
                getParentPurchaseId()

            )
        }
    }

    /**
     * When already collapsed, only endAction runs. Otherwise playback is paused with wasPlaying
     * recorded. When the collapse transition ends, a description that is not always expanded is
     * reset, and then endAction runs.
     */
    private fun collapse(endAction: () -> Unit = VideoDetailFragmentCollapseNoAction) {
        if (constraints.state == VideoDetailConstraints.State.COLLAPSED) {
            endAction()
            return
        }

        if (video_thumbnail_collapsed?.drawable != video_thumbnail?.drawable) {
            video_thumbnail_collapsed?.setImageDrawable(video_thumbnail?.drawable)
        }

        if (player?.isPlaying() == true) {
            wasPlaying = true
            // Pause video when collapsing
            player?.pause()
        }

        val transition = CollapseVideoDetailTransition { _ ->
            video_expandable_description?.takeIf { !it.alwaysExpanded }?.resetDescriptionView()
            endAction()
        }
        container?.let { TransitionManager.beginDelayedTransition(it, transition) }
        constraints.applyConstraints(VideoDetailConstraints.State.COLLAPSED, transition)

        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.COLLAPSED)
    }

    /**
     * Does nothing when already dismissed. A playing player is paused and wasPlaying is set, so a
     * later expand resumes it.
     */
    private fun dismissPlayerContainer() {
        val state = constraints.state
        if (state === VideoDetailConstraints.State.DISMISSED) {
            return
        }
        if (player?.isPlaying() == true) {
            wasPlaying = true
            // Pause video when dismissing
            player?.pause()
        }
        val transition = DismissVideoDetailTransition()
        container?.let { TransitionManager.beginDelayedTransition(it, transition) }
        constraints.applyConstraints(VideoDetailConstraints.State.DISMISSED, transition)

        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
    }

    /**
     * Only child fragments that implement VideoDetailUiStateListener are told.
     */
    private fun notifyUiStateChangeToChildFragments(state: VideoDetailUiStateListener.UiState) {
        childFragmentManager.fragments.filterIsInstance<VideoDetailUiStateListener>().forEach {
            it.onVideoDetailUiStateChanged(state)
        }
    }

    // Metadata search action
    fun closeMetadataSearch() {
        // When dismissed, removes the search and backs out of the fragment. When collapsed,
        // expands first and removes the search once expansion ends. When expanded, does nothing.
        val endAction = VideoDetailFragmentRemoveSearch(this)

        if (isDismissed()) {
            endAction()
            homeActivity?.onBackPressed()
        } else if (isCollapsed()) {
            expand(endAction = VideoDetailFragmentRemoveSearchAfterExpand(endAction))
        }
    }

    private fun isDismissed(): Boolean {
        return constraints.state == VideoDetailConstraints.State.DISMISSED
    }

    fun isCollapsed(): Boolean {
        return constraints.state == VideoDetailConstraints.State.COLLAPSED
    }

    /**
     * With SOFT_INPUT_ADJUST_NOTHING the window is neither resized nor panned when the keyboard
     * opens.
     */
    override fun overrideWindowSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }
}
