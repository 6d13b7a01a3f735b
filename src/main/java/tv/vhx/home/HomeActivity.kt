/*
 * Hosts the home screen: a bottom tab bar whose four tab fragments are shown and hidden in one
 * container, a stack of detail and gate fragments pushed above them, and a splash screen and
 * welcome gate added at launch. Launch intents, notification extras, search intents, URL data and
 * Branch referral data all go through onDeepLink, which clears the stack and fetches a collection,
 * a video or both before navigating. Pushed fragments are added with their tag equal to their back
 * stack entry name, and visibleFragment, findFragmentBehind and onBackPressed rely on that to find
 * the top fragment. Authentication observers are collected on resume and dropped on pause, and
 * onSignInCompleted notifies them. Rx subscriptions are held in one CompositeDisposable that is
 * cleared in onDestroy.
 */
package tv.vhx.home

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.billing.BillingViewModel
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.dialog.LoadingDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.applyTheme
import tv.vhx.extension.debugLog
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.stackTag
import tv.vhx.firebase.parseNotificationData
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.lists.ListsFragment
import tv.vhx.profile.ProfileFragment
import tv.vhx.search.SearchFragment
import tv.vhx.tvod.PurchaseManager
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.SplashScreenFragment
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SsoManager
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.video.VideoDetailFragment

class HomeActivity : VimeoOttPlayerActivity() {

  companion object {

    /**
     * Enter, exit, pop-enter and pop-exit animations, in the order navigateTo passes them to
     * setCustomAnimations; navigateTo uses them when no override array is given.
     */
    val DEFAULT_NAV_ANIMATIONS =
      intArrayOf(R.anim.push_up_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_down_out)

    /**
     * Bundle key for the tag of the shown tab fragment. It is written in onSaveInstanceState.
     */
    private const val VISIBLE_TAB_FRAGMENT_TAG = "VISIBLE_FRAGMENT_TAG"
    /**
     * Bundle key for the selected tab's enum name, which setUpTabBar reads back to restore the
     * selection.
     */
    private const val CURRENT_TAB_TAG = "CURRENT_TAB_TAG"
    private const val SHOW_PURCHASE_DIALOG_DELAY = 300L
    /**
     * Back presses within this many milliseconds after navigateTo's last commit are ignored, so a
     * press cannot pop a fragment that is still animating in.
     */
    private const val BACK_DISABLED_DURATION = 500L
    /**
     * Used both as the splash fragment's tag and as its back stack name, so
     * hideSplashScreenIfVisible can find it and pop it by the same string.
     */
    private const val SPLASH_SCREEN_TAG = "SPLASH_SCREEN_TAG"
    const val LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra"
    const val LAUNCH_COLLECTION_EXTRA = "LaunchCollectionExtra"

    /**
     * Declared var, so other code can reassign it at runtime; hideSplashScreenIfVisible reads the
     * current value each time it schedules the pop.
     */
    var SPLASH_SCREEN_DURATION = 1500L
    var DISMISS_SPLASH_DELAY = 400L
  }

  private val product = BrandedManager.brandedProduct

  /**
   * Tab fragments are built once for each activity instance; navigateToTab first looks for a
   * fragment already registered under the tab's name, for example after a restore, and uses these
   * only when none is found.
   */
  private val browseFragment = BrowseFragment()
  private val searchFragment = SearchFragment.newInstance(product.id, product.getColor())
  private val listsFragment = ListsFragment()
  private val profileFragment = ProfileFragment()

  private val compositeDisposable = CompositeDisposable()

  private var loadingDialog: LoadingDialog? = null

  /**
   * Runs the delayed pops that clearNavigationStack schedules; onSaveInstanceState drops its
   * pending callbacks so no pop runs after state is saved.
   */
  private val popBackStackHandler = Handler(Looper.getMainLooper())
  /**
   * A set, so registering the same fragment twice has no effect; it is rebuilt in onResume and
   * emptied in onPause.
   */
  private val authenticationObservers = mutableSetOf<AuthenticationObserver>()

  private val accessViewModel by viewModels<AccessViewModel>()
  private val billingViewModel by viewModels<BillingViewModel>()

  /**
   * Time of the latest navigateTo commit in epoch milliseconds, compared against
   * BACK_DISABLED_DURATION in onBackPressed.
   */
  private var lastFragmentCommit = 0L
  /**
   * Login state as of creation or the last sign-in; onSignInCompleted compares against it to tell
   * a fresh sign-in from a repeated one.
   */
  private var isAuthenticated = false
  /**
   * Only updated from navigateToTab's runOnCommit, so it names a tab fragment only after that
   * fragment's transaction has actually been committed.
   */
  private var visibleTabFragmentTag: String? = null
  private var gateFragmentLaunchAnimation: LaunchAnimation? = null

  private val homeTabBarFragment: HomeTabBarFragment?
    get() = supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment

  internal val visibleTabFragment: BaseFragment?
    get() = supportFragmentManager.findFragmentByTag(visibleTabFragmentTag) as? BaseFragment

  /**
   * True only when browsing has not been enabled, no one is logged in and the branded build does
   * not turn the welcome gate off.
   */
  private val shouldShowWelcomeGate: Boolean
    get() = !VHXApplication.preferences.isBrowsingEnabled &&
      !VHXApplication.preferences.isLoggedIn &&
      !Branded.disableWelcomeGate

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    applyTheme()
    setContentView(R.layout.activity_home)

    // The welcome gate is added before the splash screen, so the splash entry sits above it on the
    // back stack and popping the splash up to its own tag leaves the gate in place.
    if (shouldShowWelcomeGate) {
      showWelcomeGate()
    }

    showSplashScreen()

    isAuthenticated = VHXApplication.preferences.isLoggedIn

    // Intent handling runs before the tab bar is set up; a deep link posts its own navigation
    // through clearNavigationStack and a loading dialog independent of the tab selection.
    handleIntent(intent)

    setUpTabBar(savedInstanceState)

    // Permissions are refreshed first and the site config only after they succeed; both results
    // and errors are ignored here.
    accessViewModel
      .updateUserPermissions()
      .flatMap { accessViewModel.updateSiteConfig() }
      .subscribe { _, _ -> }
      .addTo(compositeDisposable)

    if (VHXApplication.preferences.isLoggedIn) {
      VimeoOTTApiClient.getBrandedProductApiClient().myListManager
        .refreshMyList()
        .subscribe(
          { },
          { debugLog("[ERROR] Fetching my list: ${it.message}") }
        ).addToContainer(compositeDisposable)
    }

    // With the welcome gate turned off, browsing is enabled at once so shouldShowWelcomeGate stays
    // false on later launches too.
    if (Branded.disableWelcomeGate) {
      VHXApplication.preferences.isBrowsingEnabled = true
    }
  }

  override fun onStart() {
    super.onStart()
    // Branch is set up on every start, but only when the branded build provides a Branch key.
    if (Branded.branchKey != null) {
      initBranch()
    }
  }

  override fun onResume() {
    super.onResume()
    billingViewModel.onResume(this)
    // The splash is removed from onResume, so it stays at least SPLASH_SCREEN_DURATION after the
    // activity becomes interactive.
    hideSplashScreenIfVisible()

    LegacyDatabaseMigration.migrate { }
    // Observers are re-collected from the fragment manager on each resume, matching the clear in
    // onPause.
    registerAuthenticationObservers()
    DLManager.isToastAllowed = true
    DLManager.onResume()

    // Each invalid refresh token value posted while resumed shows a session-expired toast; the
    // observer is removed in onPause.
    RestClient.getInvalidRefreshTokenLiveData()?.observe(this, Observer<String> {
      Toast.makeText(
        this,
        getString(R.string.general_errors_session_expired_error),
        Toast.LENGTH_LONG
      ).show()
    })
  }

  override fun onPause() {
    super.onPause()
    unregisterAuthenticationObservers()
    RestClient.getInvalidRefreshTokenLiveData()?.removeObservers(this)
    DLManager.isToastAllowed = false
  }

  override fun onStop() {
    super.onStop()
  }

  override fun onDestroy() {
    compositeDisposable.clear()
    billingViewModel.onDestroy()
    super.onDestroy()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Only clearNavigationStack's pending pops are cancelled here; posts made on
    // VHXApplication.uiHandler are not affected.
    popBackStackHandler.removeCallbacksAndMessages(null)
    outState.putString(VISIBLE_TAB_FRAGMENT_TAG, visibleTabFragmentTag)
    outState.putString(CURRENT_TAB_TAG, homeTabBarFragment?.selectedTabItem?.name)
    super.onSaveInstanceState(outState)
  }

  public override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // The new intent is handled before setIntent, so initBranch on the next onStart reads the new
    // intent's data.
    handleIntent(intent)
    setIntent(intent)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // The lambda runs when SsoManager decides the result ends the session: the user is signed out
    // locally and the app restarts.
    SsoManager.onActivityResult(requestCode, resultCode, data) {
      VHXApplication.signOut()
      VHXApplication.restart(this)
    }

    billingViewModel.onActivityResult(requestCode, resultCode, data)
  }

  /**
   * Shows the tab fragment for homeTabBarItem and hides the current one in a single transaction.
   * Selecting the tab that is already visible instead pops its child stack back to the tab's root
   * by popping up to and including the first child entry; that pop is skipped if state has already
   * been saved.
   */
  fun navigateToTab(homeTabBarItem: HomeTabBarItem) {
    var transaction: FragmentTransaction?
    var tabFragment = supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment

    val visibleTabFragment = visibleTabFragment
    if (visibleTabFragment == null) {
      transaction = supportFragmentManager.beginTransaction()
    } else {
      if (tabFragment == visibleTabFragment) {
        with(visibleTabFragment.childFragmentManager) {
          if (!isStateSaved && backStackEntryCount > 0) {
            val backStackEntry = getBackStackEntryAt(0)
            popBackStack(backStackEntry.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
          }
        }
        return
      }
      transaction = supportFragmentManager.beginTransaction().hide(visibleTabFragment)
    }

    transaction?.run {
      setCustomAnimations(R.anim.fast_entrance, R.anim.slow_fade_out)
      setReorderingAllowed(true)

      // show returns the transaction, so the let yields null only when no fragment with this tab's
      // tag exists yet; in that case the held instance is added under the tab's name, which later
      // lookups by tag rely on.
      if (tabFragment?.let { show(it) } == null) {
        tabFragment = when (homeTabBarItem) {
          HomeTabBarItem.BROWSE -> browseFragment
          HomeTabBarItem.SEARCH -> searchFragment
          HomeTabBarItem.LISTS -> listsFragment
          HomeTabBarItem.PROFILE -> profileFragment
        }

        tabFragment?.let {
          add(
            R.id.tab_content_container,
            it,
            homeTabBarItem.name
          )
        }
      }

      // The tag is set after the commit runs, so visibleTabFragment never points at a fragment the
      // fragment manager does not hold yet.
      runOnCommit { visibleTabFragmentTag = homeTabBarItem.name }
      commitAllowingStateLoss()
    }
  }

  fun selectTab(homeTabBarItem: HomeTabBarItem) {
    homeTabBarFragment?.selectTabItem(homeTabBarItem)
  }

  private fun openSignOutDialog() {
    AlertDialog.Builder(this, R.style.ThemedDialog)
      .setTitle(R.string.settings_dialog_sign_out_confirmation_title_text)
      .setMessage(R.string.settings_dialog_sign_out_confirmation_message_text)
      .setCancelable(false)
      .setPositiveButton(R.string.general_ok_button) { _, _ ->
        signOut()
      }
      .setCancelable(true)
      .setNegativeButton(R.string.general_cancel_button, null)
      .show()
  }

  /**
   * SSO users are signed out through the intent SsoManager provides, and the local sign-out
   * happens in onActivityResult; if SsoManager returns no intent, nothing happens.
   */
  fun signOut() {
    if (VHXApplication.preferences.ssoEnabled) {
      SsoManager.signOutIntent(this)?.let {
        startActivityForResult(it, SsoManager.SIGN_OUT_REQUEST_CODE)
      }
    } else {
      VHXApplication.signOut()
      VHXApplication.restart(this)
    }
  }

  override fun onSessionEnding() {
    val videoDetailFragment = findFragment<VideoDetailFragment>(supportFragmentManager)

    if (videoDetailFragment == null || !isFragmentVisible(videoDetailFragment)) {
      requestVHXPlayerService {
      }
    }

    super.onSessionEnding()
  }

  /**
   * Only one loading dialog exists at a time; a second call while one is showing does nothing.
   */
  private fun showLoadingDialog() {
    if (loadingDialog == null) {
      loadingDialog = LoadingDialog.show(this)
    }
  }

  internal fun dismissLoadingDialog() {
    loadingDialog?.dismiss()
    loadingDialog = null
  }

  /**
   * Reads Branch referral parameters and turns "collection" and "video" values into a deep link.
   * Links Branch marks with the non-branch flag are ignored, and a value that cannot be read as a
   * long throws inside the try and is only printed.
   */
  private fun initBranch() {
    val branchSession = Branch.sessionBuilder(this).withCallback(object : Branch.BranchReferralInitListener {
      override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
        if (error != null) {
          Companion.debugLog("Branch Error: ${error.message}")
          return
        }

        try {
          referringParams?.run {
            // The key is built by concatenation as "+non_branch_link".
            if (has("+" + "non_branch_link")) {
              return
            }

            val launchCollection = if (has("collection")) referringParams else null
            val launchVideo = if (has("video")) referringParams else null

            onDeepLink(launchCollection?.getLong("collection"), launchVideo?.getLong("video"))
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    })
    // The session is built from the current intent's data, which onNewIntent updates before the
    // next onStart.
    branchSession.withData(intent.data).init()
  }

  /**
   * Returns false when neither id is positive, letting callers try another source. Otherwise it
   * enables browsing, pops any live gate, clears the stack, shows the loading dialog and starts
   * the matching fetch. Example: collection -1 and video 42 become null and 42, so only the video
   * is fetched.
   */
  private fun onDeepLink(launchCollection: Long?, launchVideo: Long?): Boolean {
    fun navigateTo(launchAction: () -> Unit): Boolean {
      VHXApplication.preferences.isBrowsingEnabled = true
      findGateFragment()?.run {
        if (isAdded) {
          supportFragmentManager.popBackStackAllowingStateLoss()
        }
      }
      clearNavigationStack()
      showLoadingDialog()
      launchAction()
      return true
    }

    // Zero and negative ids count as absent; callers pass -1 or 0 as their "not given" default.
    val collectionId = launchCollection?.takeIf { it > 0 }
    val videoId = launchVideo?.takeIf { it > 0 }
    return when {
      collectionId == null && videoId == null -> false
      // videoId cannot be null here, because the first branch already handled both ids being null.
      collectionId == null -> navigateTo { fetchAndOpenVideo(videoId!!) }
      videoId == null -> navigateTo { fetchAndOpenCollection(collectionId) }
      else -> navigateTo { fetchAndOpenCollectionAndVideo(collectionId, videoId) }
    }
  }

  /**
   * Fetches the video and checks that the returned id matches the requested one; a mismatch
   * becomes an error, which dismisses the dialog and only logs.
   */
  private fun fetchAndOpenVideo(videoId: Long) {
    VimeoOTTApiClient
      .product(BrandedManager.brandedProduct)
      .video(videoId)
      .get()
      .map { video ->
        if (video.id == videoId) {
          video
        } else {
          throw VimeoOTTApiException(VimeoOTTApiError.cantDecodeModel, "videoIdRequested=$videoId videoIdReturned=${video.id}")
        }
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { video ->
          dismissLoadingDialog()
          // Videos flagged for a TVOD page open the TVOD details screen instead of the video
          // detail screen.
          if (video.shouldShowTvodPage) {
            navigateToFragment(
              newTvodDetailsFragmentInstance(videoId),
              TvodDetailsFragment.TVOD_DETAILS_FRAGMENT_TAG
            )
          } else {
            navigateToFragment(
              VideoDetailFragment.newInstance(videoId),
              VideoDetailFragment.TAG
            )
          }
        },
        { error ->
          dismissLoadingDialog()
          debugLog("API Error: ${error.message}")
        }
      )
      .addToContainer(compositeDisposable)
  }

  /**
   * Same id check as fetchAndOpenVideo, but for a collection; on success the collection object
   * itself is passed into the details fragment.
   */
  private fun fetchAndOpenCollection(collectionId: Long) {
    VimeoOTTApiClient
      .product(BrandedManager.brandedProduct)
      .collection(collectionId)
      .get()
      .map { collection ->
        if (collection.id == collectionId) {
          collection
        } else {
          throw VimeoOTTApiException(VimeoOTTApiError.cantDecodeModel, "collectionIdRequested=$collectionId collectionIdReturned=${collection.id}")
        }
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { collection ->
          dismissLoadingDialog()
          navigateToFragment(
            CollectionDetailsFragment.newInstance(collection),
            CollectionDetailsFragment.COLLECTION_DETAILS_FRAGMENT_TAG
          )
        },
        { error ->
          dismissLoadingDialog()
          debugLog("API Error: ${error.message}")
        }
      )
      .addToContainer(compositeDisposable)
  }

  /**
   * Succeeds only if the collection id matches and the collection's videos include videoId;
   * otherwise the pair is never emitted and the error path dismisses the dialog.
   */
  private fun fetchAndOpenCollectionAndVideo(collectionId: Long, videoId: Long) {
    VimeoOTTApiClient
      .product(BrandedManager.brandedProduct)
      .collection(collectionId)
      .get()
      .map { collection ->
        if (collection.id != collectionId) {
          throw VimeoOTTApiException(VimeoOTTApiError.cantDecodeModel, "collectionIdRequested=$collectionId collectionIdReturned=${collection.id}")
        }
        val launchVideo = collection.videos.firstOrNull { video -> video.id == videoId }
          ?: throw VimeoOTTApiException(VimeoOTTApiError.cantDecodeModel, "videoIdRequested=$videoId")
        Pair(collection, launchVideo)
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { (collection, launchVideo) ->
          dismissLoadingDialog()
          val firstFragment = CollectionDetailsFragment.newInstance(collection)

          navigateToFragment(
            firstFragment,
            CollectionDetailsFragment.COLLECTION_DETAILS_FRAGMENT_TAG
          )
          // The video screen is pushed one second after the collection screen, so the collection
          // is already on the back stack beneath it; this handler is not popBackStackHandler, so
          // onSaveInstanceState does not cancel it.
          Handler(Looper.getMainLooper()).postDelayed({
            if (launchVideo.shouldShowTvodPage) {
              navigateToFragment(
                newTvodDetailsFragmentInstance(launchVideo.id),
                TvodDetailsFragment.TVOD_DETAILS_FRAGMENT_TAG
              )
            } else {
              navigateToFragment(
                VideoDetailFragment.newInstance(launchVideo.id),
                VideoDetailFragment.TAG
              )
            }
          }, 1000)
        },
        { error ->
          dismissLoadingDialog()
          debugLog("API Error: ${error.message}")
        }
      )
      .addToContainer(compositeDisposable)
  }

  /**
   * The welcome gate uses its stackTag as both tag and back stack name, which findFragmentBehind
   * and visibleFragment need in order to find it by entry name.
   */
  private fun showWelcomeGate() {
    val transaction = supportFragmentManager.beginTransaction()
    LaunchAnimation.FADE.applyToTransaction(transaction)

    RoadblockGateFragment().run {
      transaction.add(R.id.gate_container, this, this.stackTag)
      transaction.addToBackStack(this.stackTag)
      transaction.setReorderingAllowed(true)
      transaction.commitAllowingStateLoss()
    }
  }

  private fun showSplashScreen() {
    SplashScreenFragment().run {
      val transaction = supportFragmentManager.beginTransaction()
      LaunchAnimation.FADE.applyToTransaction(transaction)
      transaction.add(R.id.gate_container, this, SPLASH_SCREEN_TAG)
      transaction.addToBackStack(SPLASH_SCREEN_TAG)
      transaction.setReorderingAllowed(true)
      transaction.commitAllowingStateLoss()
    }
  }

  /**
   * Schedules the splash pop after SPLASH_SCREEN_DURATION, only if a splash is present. The pop is
   * skipped once state is saved, which can leave the splash in place until a later resume
   * schedules another pop.
   */
  private fun hideSplashScreenIfVisible() {
    val splashFragment = supportFragmentManager.findFragmentByTag(SPLASH_SCREEN_TAG)
    if (splashFragment != null) {
      VHXApplication.uiHandler.postDelayed({
        try {
          with(supportFragmentManager) {
            if (!isStateSaved) {
              // Inclusive pop by name removes the splash entry and anything above it, leaving the
              // welcome gate entry below it.
              popBackStack(SPLASH_SCREEN_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
          }
        } catch (e: Exception) {
          AnalyticsClient.logException(e)
        }
      }, SPLASH_SCREEN_DURATION)
    }
  }

  /**
   * Restores the tab from its saved enum name, falling back to BROWSE when nothing was saved or
   * the name is not found, and keeps the lists badge in step with the badge stream.
   */
  private fun setUpTabBar(savedInstanceState: Bundle?) {
    homeTabBarFragment?.run {
      // The listener is attached before the initial selection is made.
      setOnTabSelectedListener { navigateToTab(it) }
      val selectedTabItem = savedInstanceState?.getString(CURRENT_TAB_TAG)?.let {
        HomeTabBarItem.findByName(it)
      } ?: HomeTabBarItem.BROWSE
      selectTabItem(selectedTabItem)

      val listsTab = HomeTabBarItem.LISTS
      NotificationBadgeManager.getBadgeObservable(listsTab)
        ?.subscribeOn(Schedulers.io())
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribeBy(
          onError = { it.printStackTrace() },
          onNext = { show ->
            if (show && this.selectedTabItem != listsTab) {
              showTabBadge(listsTab)
            } else {
              hideTabBadge(listsTab)
            }
          }
        )?.addToContainer(compositeDisposable)
    }
  }

  /**
   * Posts one pop for each back stack entry and runs endAction after the summed delays. delays
   * holds 250 for each VideoDetailFragment or CollectionDetailsFragment, in reverse order.
   * Example: three entries, two such fragments gives delays [250, 250], pops at 0, 250 and 0 ms,
   * and endAction at 500 ms.
   */
  internal fun clearNavigationStack(endAction: () -> Unit = {}) {
    val backStackCount = supportFragmentManager.backStackEntryCount
    val latestVideoDetailBackstackFragments = supportFragmentManager.fragments
      .filter { fragment ->
        fragment is VideoDetailFragment || fragment is CollectionDetailsFragment
      }
    val delays =
      latestVideoDetailBackstackFragments.asReversed().map { if (it is VideoDetailFragment || it is CollectionDetailsFragment) 250L else 0L }

    for (fragmentIndex in 0 until backStackCount) {
      // The first pop is always immediate; indexes past the end of delays fall back to 0.
      val delay = if (fragmentIndex == 0) 0L else delays.getOrElse(fragmentIndex) { 0L }
      popBackStackHandler.postDelayed({
        supportFragmentManager.popBackStackAllowingStateLoss()
      }, delay)
    }
    popBackStackHandler.postDelayed({
      endAction()
    }, delays.sum())
  }

  // Intent handling methods

  private fun handleIntent(intent: Intent) {
    // Extras win over URL data: the data string is parsed only when the extras did not lead to a
    // search or a deep link.
    if (!openFromExtras(intent)) {
      openFromIntentData(intent)
    }
  }

  /**
   * Merges the parsed notification data back into the intent's extras, then handles a search or
   * the launch extras. Consumed launch extras are removed, so handling the same intent again does
   * not repeat the deep link.
   */
  private fun openFromExtras(intent: Intent): Boolean {
    intent.extras?.run {
      intent.putExtras(parseNotificationData(this))

      if (Intent.ACTION_SEARCH == intent.action) {
        getString(SearchManager.QUERY)?.run {
          // The query goes to the held search fragment instance, even if it has not been added to
          // a tab yet.
          searchFragment.search(this)
        }
        return true
      }

      // A missing extra reads as -1, which onDeepLink treats as absent.
      val launchVideo = getLong(LAUNCH_VIDEO_EXTRA, -1)
      val launchCollection = getLong(LAUNCH_COLLECTION_EXTRA, -1)

      if (onDeepLink(launchCollection, launchVideo)) {
        intent.removeExtra(LAUNCH_VIDEO_EXTRA)
        intent.removeExtra(LAUNCH_COLLECTION_EXTRA)
        return true
      }
    }
    return false
  }

  private fun openFromIntentData(intent: Intent): Boolean {
    // Should match paths like <domain>/play; <domain>/play/#hash#; <domain>/play?video=#id#;
    // <domain>/play/#hash#?collection=#id#&video=#id#, etc.

    intent.dataString?.run {
      // Splitting on these separators leaves each id right after its key. Example:
      // "<domain>/play/#hash#?collection=12&video=34" yields ..., "collection", "12", "video",
      // "34", so launchCollection is 12 and launchVideo is 34.
      val targets = split('/', '=', '?', '&')
      var launchCollection = 0L
      var launchVideo = 0L

      // Each token is matched against the token before it; a later repeat of the same key
      // overwrites the earlier one, and a value that is not a number leaves the default 0.
      targets.forEachIndexed { index, s ->
        targets.getOrNull(index - 1)?.let {
          when (it) {
            "collection" -> s.toLongOrNull()?.let { id -> launchCollection = id }
            "video" -> s.toLongOrNull()?.let { id -> launchVideo = id }
          }
        }
      }

      return onDeepLink(launchCollection, launchVideo)
    }

    return false
  }

  /**
   * Logged-out users get the roadblock gate, logged-in users get the subscription gate, and
   * logged-in users with unsent receipt data get the auth gate resuming account association. With
   * sign-up turned off, logged-in users see a message and no gate is pushed.
   */
  fun launchAccessGate(launchAnimation: LaunchAnimation = LaunchAnimation.FADE) {
    if (Branded.disableSignUp && VHXApplication.preferences.isLoggedIn) {
      // With sign-up disabled, logged-in users get a message instead of the gate screen.
      accessViewModel.showSubscriptionExpiredMessage(this)
    } else {
      // Stored alongside the animation array passed to showGateFragment.
      gateFragmentLaunchAnimation = launchAnimation
      showGateFragment(
        when {
          !VHXApplication.preferences.isLoggedIn -> RoadblockGateFragment()
          VHXApplication.preferences.unsentReceiptData == null -> SubscriptionGateFragment()
          else -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
        },
        launchAnimation.animationArray
      )
    }
  }

  /**
   * Gates that are being removed are skipped, so a gate that is still animating out does not block
   * a new one.
   */
  fun findGateFragment(): GateFragment? =
    supportFragmentManager.fragments.filterIsInstance(GateFragment::class.java)
      .firstOrNull { fragment -> !fragment.isRemoving }

  /**
   * At most one live gate is pushed at a time; if one already exists, the call does nothing.
   */
  fun showGateFragment(
    gateFragment: GateFragment,
    overrideAnimations: IntArray = intArrayOf(R.anim.fade_in, 0, 0, R.anim.fade_out)
  ) {
    if (findGateFragment() == null) {
      navigateToFragment(gateFragment, gateFragment.stackTag, overrideAnimations)
    }
  }

  /**
   * Only a logged-in user whose refreshed permissions report EXPIRED gets the access gate, or the
   * expired message when sign-up is turned off; every other status, and any error, does nothing.
   */
  fun launchSubscriptionGateIfNeeded(launchAnimation: LaunchAnimation = LaunchAnimation.FADE) {
    if (VHXApplication.preferences.isLoggedIn) {
      accessViewModel.updateUserPermissions()
        .subscribe { status, _ ->
          when (status) {
            SubscriptionStatus.EXPIRED -> {
              if (!Branded.disableSignUp) {
                launchAccessGate(launchAnimation)
              } else {
                accessViewModel.showSubscriptionExpiredMessage(this)
              }
            }
            else -> {
              // no-op
            }
          }
        }
        .addTo(compositeDisposable)
    }
  }

  /**
   * Compares against the top back stack fragment, or the visible tab fragment when the stack is
   * empty.
   */
  fun isFragmentVisible(fragment: Fragment) = fragment == visibleFragment

  /**
   * Walks the back stack from the top down and returns the first BaseFragment other than fragment,
   * falling back to the visible tab. Example: stack [A, B] with fragment B checks B, skips it,
   * then returns A.
   */
  fun findFragmentBehind(fragment: Fragment, startIndex: Int = supportFragmentManager.backStackEntryCount - 1): Fragment? {
    if (startIndex >= 0) {
      val nextFragmentBackStackEntry = supportFragmentManager.getBackStackEntryAt(startIndex)
      supportFragmentManager.findFragmentByTag(nextFragmentBackStackEntry.name)?.let { foundFragment ->
        if (foundFragment is BaseFragment && foundFragment != fragment) {
          return foundFragment
        }
      }
      return findFragmentBehind(fragment, startIndex - 1)
    }
    return visibleTabFragment
  }

  /**
   * Depends on every pushed fragment using its back stack name as its tag, as navigateTo,
   * showWelcomeGate and showSplashScreen do.
   */
  private val visibleFragment: Fragment?
    get() {
      val backStackCount = supportFragmentManager.backStackEntryCount - 1
      return if (backStackCount >= 0) {
        supportFragmentManager.getBackStackEntryAt(backStackCount)?.let {
          supportFragmentManager.findFragmentByTag(it.name)
        }
      } else {
        visibleTabFragment
      }
    }

  /**
   * Back handling order: ignore presses during the throttle window; pop the visible tab's inner
   * stack when no gate is showing and no video detail is expanded; otherwise offer the press to
   * the top stacked fragment and pop it if not consumed; with an empty stack, offer it to the
   * visible fragment and finish the activity if not consumed.
   */
  override fun onBackPressed() {
    if (System.currentTimeMillis() - lastFragmentCommit < BACK_DISABLED_DURATION) {
      return
    }

    val visibleTabFragment = visibleTabFragment
    // -1 marks a missing tab fragment, so the inner pop check fails.
    val visibleTabFragmentBackStackCount = visibleTabFragment?.childFragmentManager?.backStackEntryCount ?: -1

    val isGateFragmentVisible = findFragment<GateFragment>(supportFragmentManager)?.isAdded == true
    // Treated as visible only when a video detail fragment exists and is not collapsed, and only
    // when no gate is showing.
    val isVideoDetailFragmentVisible = !isGateFragmentVisible &&
      findFragment<VideoDetailFragment>(supportFragmentManager)?.isCollapsed() == false

    if (!isGateFragmentVisible && !isVideoDetailFragmentVisible && visibleTabFragment != null && visibleTabFragmentBackStackCount > 0) {
      visibleTabFragment.childFragmentManager.popBackStackAllowingStateLoss()
    } else {
      val backStackCount = supportFragmentManager.backStackEntryCount
      if (backStackCount > 0) {
        val backStackEntry = supportFragmentManager.getBackStackEntryAt(backStackCount - 1)
        val fragment = supportFragmentManager.findFragmentByTag(backStackEntry.name)
        val baseFragment = fragment as? BaseFragment

        val alreadyHandledByFragment = when (baseFragment?.onBackPressed()) {
          true -> true
          null -> false
          false -> false
        }

        (fragment as? AuthenticationObserver)?.let {
          // The popped fragment stops receiving authentication changes, whether or not it consumed
          // the press.
          unregisterAuthenticationObserver(it)
        }
        if (!alreadyHandledByFragment) {
          // Leaving the roadblock gate with back enables browsing, so shouldShowWelcomeGate is
          // false from then on.
          if (fragment is RoadblockGateFragment) {
            VHXApplication.preferences.isBrowsingEnabled = true
          }

          supportFragmentManager.popBackStackAllowingStateLoss()
        }
      } else {
        when ((visibleFragment as? BaseFragment)?.onBackPressed()) {
          true -> return
          else -> finish()
        }
      }
    }
  }

  /**
   * Pops the video detail only if it is the top fragment, then after SHOW_PURCHASE_DIALOG_DELAY
   * asks the most recently added TVOD details fragment, if any, to open its purchase dialog.
   */
  fun closeVideoAndOpenPurchaseDialog() {
    if (visibleFragment is VideoDetailFragment) {
      supportFragmentManager.popBackStackAllowingStateLoss()
    }

    VHXApplication.uiHandler.postDelayed({
      supportFragmentManager.fragments.filterIsInstance<TvodDetailsFragment>().lastOrNull()?.triggerPurchaseDialog()
    }, SHOW_PURCHASE_DIALOG_DELAY)
  }

  /**
   * Entry point for pushing screens. It reuses an existing video detail or collection screen where
   * possible and checks connectivity before calling navigateTo; offline, only video details of
   * completed downloads can be opened.
   */
  fun navigateToFragment(
    destination: Fragment,
    fragmentTag: String? = null,
    overrideAnimations: IntArray? = null
  ) {
    // Runs on every navigation request, including ones that end up reusing a screen or showing an
    // offline toast.
    billingViewModel.refreshUnsentReceiptData()

    val isVideoDetail = destination is VideoDetailFragment
    if (isVideoDetail) {
      // Reuse an existing VideoDetailFragment instead of stacking a new one.
      val videoDetailFragment = supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG)
      if (videoDetailFragment is VideoDetailFragment) {
        // The existing video detail loads the new arguments and nothing is pushed, so at most one
        // VideoDetailFragment is on the stack.
        destination.arguments?.let { videoDetailFragment.loadNewVideo(it) }
        return
      }
    } else if (destination is CollectionDetailsFragment) {
      with(supportFragmentManager) {
        // Searches from the top of the stack for a non-category collection screen; if one is
        // found, it loads the new collection and the video detail is popped off above it.
        for (index in backStackEntryCount - 1 downTo 0) {
          val collectionDetailsFragment = findFragmentByTag(getBackStackEntryAt(index).name)
          if (collectionDetailsFragment is CollectionDetailsFragment && !collectionDetailsFragment.isCategoryFragment) {
            destination.arguments?.let { collectionDetailsFragment.loadCollection(it) }
            popBackStack(VideoDetailFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return
          }
        }
        // When no collection screen is reused, the video detail is popped synchronously, so it is
        // already gone when the new collection screen is added.
        popBackStackImmediate(VideoDetailFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
      }
    }

    if (ConnectivityHelper.hasNetworkAccess) {
      navigateTo(destination, fragmentTag, overrideAnimations)
    } else if (!isVideoDetail) {
      VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
    } else {
      // Offline, a video detail is pushed only if its video's offline copy has completed; a failed
      // lookup shows the same connection toast.
      destination.arguments?.let {
        val videoId = it.getLong(VideoDetailFragment.VIDEO_ID_EXTRA)
        offlineContentApi.hasCompleted(videoId)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeBy(
            onError = {
              VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
            },
            onSuccess = { isDownloaded ->
              if (isDownloaded) {
                navigateTo(destination, fragmentTag, overrideAnimations)
              } else {
                VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
              }
            }
          )
          .addToContainer(compositeDisposable)
      }
    }
  }

  /**
   * Private helper method that performs the actual navigation into the
   * given `destination` fragment.
   *
   * @param destination [Fragment]
   * @param fragmentTag tag used for the fragment and its back stack entry.
   * @param overrideAnimations if `null`, the
   * [DEFAULT_NAV_ANIMATIONS] will be used.
   *
   * @see DEFAULT_NAV_ANIMATIONS
   */
  private fun navigateTo(
    destination: Fragment,
    fragmentTag: String? = null,
    overrideAnimations: IntArray? = null
  ) {
    // A finishing activity commits no more transactions.
    if (isFinishing) {
      return
    }

    // Default view container ID.
    var containerViewId = R.id.container
    if (destination is GateFragment) {
      containerViewId = R.id.gate_container
    }

    val transaction = supportFragmentManager.beginTransaction()
    transaction.setReorderingAllowed(true)

    val animations = overrideAnimations ?: DEFAULT_NAV_ANIMATIONS
    transaction.setCustomAnimations(
      animations[0],
      animations[1],
      animations[2],
      animations[3]
    )
    // Set before commit so onBackPressed's throttle starts from this navigation.
    lastFragmentCommit = System.currentTimeMillis()

    if (destination is AuthenticationObserver) {
      registerAuthenticationObserver(destination)
    }

    // If the `destination` is a `VideoDetailFragment`, override the
    // given `fragmentTag` argument by a hard-coded one.
    val newFragmentTag = if (destination is VideoDetailFragment) {
      VideoDetailFragment.TAG
    } else {
      fragmentTag
    }

    // The same tag is used for the fragment and its back stack entry; visibleFragment and
    // onBackPressed look fragments up by entry name.
    transaction.add(containerViewId, destination, newFragmentTag)
    transaction.addToBackStack(newFragmentTag)

    // The fragment shown until now is hidden in the same transaction, except under a TVOD gate.
    visibleFragment?.let {
      var fragmentToHide: Fragment? = it

      if (destination is TvodGateFragment) {
        // A TvodGateFragment is shown on top without hiding the visible fragment.
        fragmentToHide = null
      }
      fragmentToHide?.let { transaction.hide(it) }
    }

    transaction.commitAllowingStateLoss()
  }

  private fun registerAuthenticationObservers() {
    // Picks up every top-level fragment that implements the interface; nested child fragments are
    // not included.
    supportFragmentManager.fragments.filterIsInstance(AuthenticationObserver::class.java)
      .also { authenticationObservers.addAll(it) }

    // The lists fragment instance is held directly, so it is registered explicitly.
    registerAuthenticationObserver(listsFragment)
  }

  private fun registerAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
    authenticationObservers.add(authenticationObserver)
  }

  private fun unregisterAuthenticationObservers() {
    authenticationObservers.clear()
  }

  private fun unregisterAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
    authenticationObservers.remove(authenticationObserver)
  }

  /**
   * Returns the first fragment of type T that is not being removed, searching only the given
   * manager's direct fragments.
   */
  private inline fun <reified T : Fragment> findFragment(fragmentManager: FragmentManager): T? {
    return fragmentManager.fragments.filterIsInstance<T>().firstOrNull { fragment -> !fragment.isRemoving }
  }

  fun signOutPressed() {
    openSignOutDialog()
  }

  /**
   * Downloads and offline content are cleared only when the user was not authenticated before this
   * call and the previous email differs from the current one. Observers are notified on the UI
   * handler with the new login state.
   */
  fun onSignInCompleted() {
    if (!isAuthenticated && VHXApplication.preferences.previousEmail != VHXApplication.preferences.userEmail) {
      DLManager.clearDownloads()
      VimeoOTTApiClient.clearOfflineContent()
    }

    isAuthenticated = VHXApplication.preferences.isLoggedIn
    VHXApplication.uiHandler.post {
      authenticationObservers.forEach { it.onAuthenticateStateChanged(isAuthenticated) }
    }
  }

  fun setUpMediaRouteButton(menu: Menu, id: Int) {
    try {
      // Returns early when Play services are unavailable, so CastButtonFactory is not called; any
      // exception is logged and ignored.
      if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) !=
        ConnectionResult.SUCCESS
      ) {
        return
      }

      (menu.findItem(id).actionView as? MediaRouteButton)?.apply {
        CastButtonFactory.setUpMediaRouteButton(this.context, menu, id)
      }
    } catch (e: Exception) {
      debugLog("setUpMediaRouteButton()", e)
    }
  }

  /**
   * Action bar height, plus the cast mini controller's height while its view exists and is
   * visible.
   */
  fun getTabBarHeight(): Int {
    val castMiniController = supportFragmentManager.findFragmentById(R.id.castMiniController)

    return if (castMiniController != null && castMiniController.view != null &&
      castMiniController.view?.visibility == View.VISIBLE
    ) {
      Device.actionBarHeight + (castMiniController.view?.height ?: 0)
    } else {
      Device.actionBarHeight
    }
  }

  /**
   * Compares locally counted purchases with the API total. A different user clears offline data,
   * and a count mismatch refreshes it; in every successful case the lease cache is cleared and
   * play and download are forced.
   */
  private fun fetchPurchases() {
    val preferences = VHXApplication.preferences

    if (preferences.isLoggedIn) {
      val receiptPurchasesCount = PurchaseManager.purchasesCount()
      VimeoOTTApiClient.PurchaseApiClient.getPurchases()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
          onError = {
            debugLog("[error] fetching purchases ${it.message}")
          },
          onSuccess = { purchasesResponse ->
            val apiPurchasesCount = purchasesResponse.total

            if (VHXApplication.preferences.previousEmail != VHXApplication.preferences.userEmail) {
              DLManager.clearDownloads()
              VimeoOTTApiClient.clearOfflineContent()
            } else if (receiptPurchasesCount != apiPurchasesCount) {
              VimeoOTTApiClient.offlineContentApi.refresh()
            }

            VimeoOTTApiClient.clearLeaseCache()
            VimeoOTTApiClient.forcePlay()
            VimeoOTTApiClient.forceDownload()
          }
        )
        .addTo(compositeDisposable)
    }
  }

  override fun onSessionStarted() {
    super.onSessionStarted()
    // Tells the visible tab to react to a tab bar height change when a cast session starts or
    // ends.
    visibleTabFragment?.onTabBarHeightChanged()
  }

  override fun onSessionEnded() {
    super.onSessionEnded()
    visibleTabFragment?.onTabBarHeightChanged()
  }
}
