/*
 * Drives HomeActivity end to end under Robolectric against ApiReplacement, a local server whose
 * request log (requests) and analytics events (collectedEvents) the tests read. Views are found by
 * their shown text. find walks the tree for a visible TextView, ancestors climbs its parents, and
 * tap clicks the first clickable one, so tapping a label reaches the row or button that holds it.
 * Loads run off the main thread, so each step is polled with waitUntil. The tests cover the
 * welcome gate and tabs, launch extras and play links, screen events, downloads, a profile edit
 * surviving recreation, and the spinner of ItemDetailsView.
 */
package tv.vhx.home

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonParser
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.lists.offline.OfflineVideoView
import tv.vhx.ui.ItemOptionsDialog
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication
import tv.vhx.browse.BrowseAdapter
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.launch
import tv.vhx.waitUntil
import tv.vhx.waitUntilInUse
import tv.vhx.search.SearchFragment
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.ui.collections.ItemDetailsView
import tv.vhx.video.VideoDetailFragment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private val api = ApiReplacement()

    @After
    fun stopApi() = api.stop()

    /**
     * Gives the main looper 100 ms of looper time and background threads 50 ms of real time,
     * twenty times over. It is used where the activity must settle but there is no condition to
     * wait for.
     */
    private fun settle() = repeat(20) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(50)
    }

    /**
     * Searches depth first, last child first, so a later sibling, drawn above earlier ones, wins.
     * isShown prunes hidden subtrees, and the text match ignores case.
     */
    private fun find(view: View, text: String): TextView? = when {
        !view.isShown -> null
        view is TextView && view.text.toString().equals(text, ignoreCase = true) -> view
        view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Yields the view, then each parent that is a View, stopping at the first parent that is not a
     * View. A null start gives an empty sequence.
     */
    private fun ancestors(view: View?) = generateSequence(view) { it.parent as? View }

    /**
     * Returns true only if a clickable ancestor exists and performClick reports it handled the
     * click. That lets waitUntil retry until the label appears.
     */
    private fun tap(view: View, text: String) =
        ancestors(find(view, text)).firstOrNull { it.isClickable }?.performClick() == true

    @Test
    fun welcomeGateLetsTheCustomerBrowseAndTheTabBarSwitchesTabs() {
        val activity = launch(HomeActivity::class.java)
        // Tapping Browse on the welcome gate turns browsing on in the preferences; the tab bar's
        // Search tab then shows SearchFragment.
        waitUntil { tap(activity.window.decorView, "Browse") }
        waitUntil { VHXApplication.preferences.isBrowsingEnabled }

        waitUntil { tap(activity.window.decorView, "Search") }
        waitUntil { activity.visibleTabFragment is SearchFragment }
    }

    /**
     * Unlike find, the text match is exact and case sensitive, and the function only answers
     * whether a shown match exists.
     */
    private fun shows(view: View, text: String): Boolean = view.isShown &&
        (view is TextView && view.text.toString() == text || view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    @Test
    fun aVideoOpenedWithoutACollectionListsWhatComesNextInItsSeason() {
        // Browsing is turned on before launch, the state that tapping Browse on the gate leads to.
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(HomeActivity::class.java)
        activity.waitUntilInUse()
        // Opens video 102 by id through the launch extra, with no collection given.
        activity.onNewIntent(Intent(activity, HomeActivity::class.java).putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, 102L))
        // The Storm is followed by Signals in Season 1
        waitUntil { shows(activity.window.decorView, "Signals") }
    }

    @Test
    fun aPlayLinkWithACollectionOpensTheCollectionThenTheVideo() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(HomeActivity::class.java)
        activity.waitUntilInUse()
        // The play link names collection 40 and video 101. Once the video detail is added, exactly
        // one CollectionDetailsFragment must also be among the fragments, showing collection 40.
        activity.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.vhx.tv/play/3f9a1c?collection=40&video=101")))

        waitUntil { activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG) != null }
        val collection = activity.supportFragmentManager.fragments.filterIsInstance<CollectionDetailsFragment>().single()
        assertEquals(40L, collection.screenCollectionId)
        val detail = activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG) as VideoDetailFragment
        assertEquals(101L, detail.arguments?.getLong(VideoDetailFragment.VIDEO_ID_EXTRA))
    }

    @Test
    fun aVideoSoldOnItsOwnOpensThePageOfThePurchaseThatHoldsIt() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(HomeActivity::class.java)
        activity.waitUntilInUse()
        // The Long Road (video 311) is had only through its TVOD, purchase 500
        activity.onNewIntent(Intent(activity, HomeActivity::class.java).putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, 311L))

        // The request for purchase 500's items shows that the TVOD page began loading, not just
        // that it was added.
        waitUntil { api.server.requests().any { it.startsWith("GET /purchases/500/items") } }
        val tvod = activity.supportFragmentManager.findFragmentByTag(TvodDetailsFragment.TVOD_DETAILS_FRAGMENT_TAG) as TvodDetailsFragment
        assertEquals(500L, tvod.screenProductId)
    }

    @Test
    fun aCollectionScreenReportsItselfWithItsIdToTheCollector() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(HomeActivity::class.java)
        // Settles with fixed looper rounds instead of waitUntilInUse before navigating to
        // collection 40.
        settle()
        activity.navigateToFragment(CollectionDetailsFragment.newInstance(40))

        waitUntil {
            // Each collected event is parsed as a JSON object. collection_id may be absent on
            // other screens, hence the safe call before asLong.
            api.server.collectedEvents().map { JsonParser.parseString(it).asJsonObject }
                .any { it["screen"].asString == "collection" && it["collection_id"]?.asLong == 40L }
        }
    }

    /** Downloads Arrival from its options in Staff Picks, then opens Library > Downloads: Arrival's row there. */
    private fun downloadArrivalAndFindItsLibraryRow(): () -> OfflineVideoView? {
        // Signs in before launch, then opens collection 40 directly rather than through the tabs.
        api.signIn("viewer@example.com")
        val activity = launch(HomeActivity::class.java)
        activity.navigateToFragment(CollectionDetailsFragment.newInstance(40))
        waitUntil { find(activity.window.decorView, "Arrival") != null }
        // Climbs from the Arrival title to the first ancestor that contains the item's options
        // button, and clicks that button.
        ancestors(find(activity.window.decorView, "Arrival")).firstNotNullOf { it.findViewById<View>(R.id.collection_item_options) }.performClick()
        // The dialog's view may not exist yet, so each poll looks at every ItemOptionsDialog and
        // taps Download once its view is there.
        waitUntil { activity.supportFragmentManager.fragments.any { it is ItemOptionsDialog && it.view?.let { v -> tap(v, "Download") } == true } }
        // Waits until offline storage holds video 101, the id this helper treats as Arrival.
        waitUntil { VimeoOTTApiClient.offlineContentApi.has(101).blockingGet() }

        waitUntil { tap(activity.window.decorView, "Library") }
        waitUntil { tap(activity.window.decorView, "Downloads") }
        // Returns a lookup rather than a view, so callers can find the row again after the list
        // rebinds it.
        return { ancestors(find(activity.window.decorView, "Arrival")).filterIsInstance<OfflineVideoView>().firstOrNull() }
    }

    @Test
    fun anEpisodeDownloadedFromItsOptionsReachesCompleteInTheLibrary() {
        // With Wi-Fi-only sync off, the download can proceed on Robolectric's network and is
        // expected to reach COMPLETED.
        VHXApplication.preferences.isToSyncOverWifiOnly = false
        val row = downloadArrivalAndFindItsLibraryRow()
        waitUntil { row()?.currentStatus == DownloadStatus.COMPLETED }
    }

    @Test
    fun aDownloadWaitingForWifiShowsItsTitleInTheLibrary() {
        // on Robolectric's metered mobile network
        VHXApplication.preferences.isToSyncOverWifiOnly = true
        val row = downloadArrivalAndFindItsLibraryRow()
        waitUntil { row() != null }
        // The row shows the title, but its status stays short of COMPLETED while sync waits for
        // Wi-Fi.
        assertNotEquals(DownloadStatus.COMPLETED, row()!!.currentStatus)
    }

    @Test
    fun aTabShownAgainReportsItsScreenToTheCollector() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(HomeActivity::class.java)
        // Recomputed on every call from the collector's events; events with no screen field are
        // dropped.
        val screens = { api.server.collectedEvents().mapNotNull { JsonParser.parseString(it).asJsonObject["screen"]?.asString } }
        waitUntil { "browse" in screens() }
        waitUntil { tap(activity.window.decorView, "Search") }
        waitUntil { "search" in screens() }
        // Counts browse events before switching back, so the last wait needs a new browse event,
        // not the one from launch.
        val browseShown = screens().count { it == "browse" }

        waitUntil { tap(activity.window.decorView, "Browse") }
        waitUntil { screens().count { it == "browse" } > browseShown }
    }

    @Test
    fun aCustomerWithUnfinishedVideosSeesTheContinueWatchingRow() {
        api.signIn("viewer@example.com")
        val activity = launch(HomeActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.browse_list)
        // The row may lie beyond the laid-out part of the list, so each poll scrolls to it. Its
        // adapter position is the item index plus headerCellCount, since rows follow the header
        // cells.
        waitUntil {
            val adapter = list.adapter as? BrowseAdapter
            adapter?.items?.indexOfFirst { it.collection.name == "Continue Watching" }?.takeIf { it >= 0 }
                ?.let { list.scrollToPosition(adapter.headerCellCount + it) }
            find(activity.window.decorView, "Continue Watching") != null
        }
    }

    @Test
    fun aNewDisplayNameStaysAfterTheActivityIsRecreated() {
        api.signIn("viewer@example.com")
        val activity = launch(HomeActivity::class.java)
        // Tapping the display name opens an AlertDialog holding the current name. The field's text
        // is replaced and confirmed with the positive button.
        waitUntil { tap(activity.window.decorView, "Profile") }
        waitUntil { tap(activity.window.decorView, "Vivian Viewer") }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find(dialog.window!!.decorView, "Vivian Viewer")!!.text = "Viv"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { find(activity.window.decorView, "Viv") != null }

        // as the theme switch does
        activity.recreate()
        // Idling runs the recreation that recreate scheduled.
        ShadowLooper.idleMainLooper()
        // Robolectric's shadow keeps the ActivityController in a private field named controller.
        // After recreate, its get() returns the new instance, and the wait checks that instance
        // for the new name.
        val recreated = ReflectionHelpers.getField<ActivityController<HomeActivity>>(shadowOf(activity), "controller").get()
        waitUntil { recreated !== activity && find(recreated.window.decorView, "Viv") != null }
    }

    @Test
    fun aTvodPageWithoutAccessReportsTheTextOfItsPurchaseButton() {
        // Signs in as the account without access to purchase 500, so the page shows a purchase
        // button.
        api.signIn("lapsed@example.com")
        val activity = launch(HomeActivity::class.java)
        val tvod = TvodDetailsFragment.newInstance(500)
        activity.navigateToFragment(tvod, TvodDetailsFragment.TVOD_DETAILS_FRAGMENT_TAG)
        val button = { tvod.view?.findViewById<TextView>(R.id.purchase_button) }
        // Waits until the button is shown with text, then requires the adapter to report exactly
        // that text.
        waitUntil { button()?.isShown == true && button()!!.text.isNotEmpty() }
        assertEquals(button()!!.text.toString(), tvod.adapter?.purchaseButtonText)
    }

    /**
     * True while the watch button's progress view is visible.
     */
    private fun ItemDetailsView.loading() = findViewById<View>(R.id.watch_button_progress).visibility == View.VISIBLE

    @Test
    fun detailsWhoseItemsFailToLoadStopTheirSpinner() {
        val activity = launch(HomeActivity::class.java)
        // The purchase is fetched while the server runs. Stopping the server makes the loads
        // inside setupButtonsForProduct fail, and the spinner must still clear.
        val purchase = VimeoOTTApiClient.PurchaseApiClient.getPurchase(500).blockingGet()
        api.stop()
        val details = ItemDetailsView(activity).apply { item = purchase }
        details.setupButtonsForProduct(TvodAccessInfo(500, hasAccess = true)) {}
        waitUntil { !details.loading() }
    }

    @Test
    fun detailsGivenAPurchaseAfterACollectionLoadThePurchasesItems() {
        val activity = launch(HomeActivity::class.java)
        // A collection is set and loaded first, then a purchase replaces it. The request wait
        // shows the new item's items are fetched, and the final wait shows the spinner clears
        // again.
        val details = ItemDetailsView(activity).apply { item = VimeoOTTApiClient.CollectionApiClient(40).get().blockingGet() }
        waitUntil { !details.loading() }
        details.item = VimeoOTTApiClient.PurchaseApiClient.getPurchase(500).blockingGet()
        details.setupButtonsForProduct(TvodAccessInfo(500, hasAccess = true)) {}
        waitUntil { api.server.requests().any { it.startsWith("GET /purchases/500/items") } }
        waitUntil { !details.loading() }
    }
}
