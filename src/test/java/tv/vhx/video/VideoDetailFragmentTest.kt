package tv.vhx.video

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tv.vhx.ApiReplacement
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentHolder
import tv.vhx.home.HomeActivity
import tv.vhx.launch
import tv.vhx.tv.home.click
import tv.vhx.tv.home.waitForTexts
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.waitUntil
import tv.vhx.waitUntilInUse
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoDetailFragmentTest {

    private val api = ApiReplacement()

    private var launched: HomeActivity? = null

    /** The screen is left as the customer leaves the app, so none of its work runs on into the next test. */
    @After
    fun stopApi() {
        // The shadow keeps its controller private, so it is read by reflection to drive pause,
        // stop and destroy.
        launched?.let { ReflectionHelpers.getField<ActivityController<HomeActivity>>(shadowOf(it), "controller").pause().stop().destroy() }
        // Runs what the teardown posted before the server stops.
        ShadowLooper.idleMainLooper()
        api.stop()
    }

    /** Opens the video's screen from a launch extra and taps its player, as the customer does. */
    private fun tapPlay(videoId: Long): Pair<HomeActivity, VideoDetailFragment> {
        val (activity, detail) = open(videoId)
        // Tapping the player container is the play action.
        detail.requireView().findViewById<View>(R.id.video_player_container).performClick()
        return Pair(activity, detail)
    }

    private fun open(videoId: Long): Pair<HomeActivity, VideoDetailFragment> {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(HomeActivity::class.java).also { launched = it }
        activity.waitUntilInUse()
        // onNewIntent is called directly with the video extra, as a second launch of the activity
        // would deliver it.
        activity.onNewIntent(Intent(activity, HomeActivity::class.java).putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, videoId))
        // the customer acts once the page shows the video's title (set with its top bar, after its play state); the
        // video alone is known a moment sooner, before its play state and My List button are
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG) as? VideoDetailFragment)?.let { it.video_info_title?.text.toString() == it.video?.name } == true }
        val detail = activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG) as VideoDetailFragment
        // Only opening the page never shows a gate.
        assertNull(activity.findGateFragment())
        return Pair(activity, detail)
    }

    /**
     * Clicks the nearest clickable view at or above a shown TextView with exactly this text. It
     * returns false when there is none, so waitUntil tries again.
     */
    private fun tap(view: View, text: String): Boolean = view.isShown && when (view) {
        is TextView -> view.text.toString() == text && generateSequence(view as View) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick() == true
        is ViewGroup -> (0 until view.childCount).any { tap(view.getChildAt(it), text) }
        else -> false
    }

    @Test
    fun playingAPaidVideoSignedOutOpensTheSignInGateAndNoStartTimeoutFollows() {
        val (activity, detail) = tapPlay(102)
        waitUntil { activity.findGateFragment() is RoadblockGateFragment }
        // the player's start timeout is 15 s
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        assertFalse(detail.video_error_view!!.isVisible)
    }

    @Test
    fun playingAPaidVideoWithoutSubscriptionOpensTheSubscriptionGate() {
        api.signIn("lapsed@example.com")
        val (activity, _) = tapPlay(102)
        waitUntil { activity.findGateFragment() is SubscriptionGateFragment }
    }

    /**
     * The customer stopped [videoId] at 1 s: inside the replacement's media, which lasts 4 s (a later time ends it at once).
     * Videos loop, as the customer can set, so the video does not end (and start over from 0) while a slow run looks.
     */
    private fun stoppedAtOneSecond(videoId: Long) {
        VHXApplication.preferences.loopVideos = true
        // blockingAwait makes sure the play state is saved before the screen reads it.
        productApiClient.video(videoId).updatePlayState(1_000, 1_500_000).blockingAwait()
    }

    @Test
    fun playResumesWhereTheCustomerStopped() {
        api.signIn("viewer@example.com")
        stoppedAtOneSecond(102)
        val (_, detail) = tapPlay(102)
        // initialTime is in milliseconds: 1_000 is the 1 s saved above.
        waitUntil { detail.player?.playbackInfo?.initialTime == 1_000L }
    }

    @Test
    fun anUpNextVideoPickedWhileTheOneBeforeIsLoadingStaysOnScreen() {
        val (_, detail) = open(101)
        // Arrival is followed by The Storm, then Signals
        api.server.hold("/videos/102")
        waitUntil { tap(detail.requireView(), "The Storm") }
        // Waits until the held request is in flight before picking the next video.
        waitUntil { "GET /videos/102" in api.server.requests() }
        waitUntil { tap(detail.requireView(), "Signals") }
        waitUntil { detail.video?.id == 103L }

        // The late response for 102 arrives here. For about 100 looper steps the page must stay on
        // 103.
        api.server.release("/videos/102")
        repeat(100) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
            assertEquals(103L, detail.video?.id)
        }
    }

    @Test
    fun aVideoPausedBeforeThePlayerIsCollapsedStaysPausedWhenExpandedAfterTheAppWasAway() {
        api.signIn("viewer@example.com")
        stoppedAtOneSecond(101)
        val (activity, detail) = tapPlay(101)
        waitUntil { detail.player?.isPlaying() == true }
        detail.player!!.pause()
        // Opening a genre search collapses the player.
        detail.showMetadataSearch(detail.video!!.getGenres().first())
        waitUntil { detail.isCollapsed() }

        // Pausing and resuming the activity stands for the app going away and coming back.
        ReflectionHelpers.getField<ActivityController<HomeActivity>>(shadowOf(activity), "controller").pause().resume()
        detail.requireView().findViewById<View>(R.id.video_thumbnail_collapsed).performClick()
        // Gives the expand 2 s of main-looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(detail.isCollapsed())
        assertFalse(detail.player!!.isPlaying())
    }

    @Test
    fun aCommentGoneFromTheApiStaysShownAboveTheRepliesError() {
        api.signIn("viewer@example.com")
        val (activity, detail) = open(101)
        activity.waitForTexts("Loved the opening shot of the lighthouse.")
        // Comment 900 is deleted on the server after the list showed it, so loading its replies
        // fails.
        RestClient.legacyApiServices().deleteComment(900).execute()
        activity.click("Loved the opening shot of the lighthouse.")
        waitUntil { detail.childFragmentManager.findFragmentByTag("tv.vhx.comment.CommentDetailFragment")?.view != null }
        val replies = detail.childFragmentManager.findFragmentByTag("tv.vhx.comment.CommentDetailFragment")!!
            .requireView().findViewById<RecyclerView>(R.id.comment_detail_list)
        // Position 1 holds the replies error.
        waitUntil { replies.adapter!!.getItemViewType(1) == CommentHolder.ERROR }
        // Position 0 still holds comment 900 as the list gave it.
        assertEquals(900L, (replies.findViewHolderForAdapterPosition(0)!!.itemView.tag as? Comment)?.id)
    }

    @Test
    fun myListStillReachesTheApiAfterAFailedAdd() {
        api.signIn("viewer@example.com")
        val (_, detail) = open(101)
        val myList = detail.video_top_bar!!.watchListMenuItem.actionView!!
        // With the server down, the first add fails and shows the error toast.
        api.stop()
        myList.performClick()
        waitUntil { ShadowToast.showedToast(VHXApplication.getString(R.string.general_actions_my_list_add_error)) }
        // A new server: the second tap must reach it, so a failed add does not leave the button
        // dead.
        val restarted = ApiReplacement().apply { signIn("viewer@example.com") }
        try {
            myList.performClick()
            waitUntil { restarted.server.requests().any { it.startsWith("PUT /customers/100/watchlist") } }
        } finally {
            restarted.stop()
        }
    }
}
