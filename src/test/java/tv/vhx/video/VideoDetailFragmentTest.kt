package tv.vhx.video

import android.content.Intent
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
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
import tv.vhx.waitUntil
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoDetailFragmentTest {

    private val api = ApiReplacement()

    @After
    fun stopApi() = api.stop()

    /** Opens the video's screen from a launch extra and taps its player, as the customer does. */
    private fun tapPlay(videoId: Long): Pair<HomeActivity, VideoDetailFragment> {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(HomeActivity::class.java)
        waitUntil { activity.visibleTabFragment != null }
        activity.onNewIntent(Intent(activity, HomeActivity::class.java).putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, videoId))
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG) as? VideoDetailFragment)?.video != null }
        val detail = activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG) as VideoDetailFragment
        assertNull(activity.findSubscriptionFragment())
        detail.requireView().findViewById<View>(R.id.video_player_container).performClick()
        return Pair(activity, detail)
    }

    @Test
    fun playingAPaidVideoSignedOutOpensTheSignInGateAndNoStartTimeoutFollows() {
        val (activity, detail) = tapPlay(102)
        waitUntil { activity.findSubscriptionFragment() is RoadblockGateFragment }
        // the player's start timeout is 15 s
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        assertFalse(detail.video_error_view!!.isVisible)
    }

    @Test
    fun playingAPaidVideoWithoutSubscriptionOpensTheSubscriptionGate() {
        api.signIn("lapsed@example.com")
        val (activity, _) = tapPlay(102)
        waitUntil { activity.findSubscriptionFragment() is SubscriptionGateFragment }
    }

    @Test
    fun playResumesWhereTheCustomerStopped() {
        // The Storm's play state is at 310 s
        api.signIn("viewer@example.com")
        val (_, detail) = tapPlay(102)
        waitUntil { detail.player?.playbackInfo?.initialTime == 310_000L }
    }

    /** Opens the video's screen from a launch extra, signed in as the viewer. */
    private fun open(videoId: Long): Pair<HomeActivity, VideoDetailFragment> {
        api.signIn("viewer@example.com")
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(HomeActivity::class.java)
        waitUntil { activity.visibleTabFragment != null }
        activity.onNewIntent(Intent(activity, HomeActivity::class.java).putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, videoId))
        waitUntil { (activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG) as? VideoDetailFragment)?.video != null }
        return Pair(activity, activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment.TAG) as VideoDetailFragment)
    }

    @Test
    fun aCommentGoneFromTheApiStaysShownAboveTheRepliesError() {
        val (activity, detail) = open(101)
        activity.waitForTexts("Loved the opening shot of the lighthouse.")
        RestClient.getApiServices().deleteComment(900).execute()
        activity.click("Loved the opening shot of the lighthouse.")
        waitUntil { detail.childFragmentManager.findFragmentByTag("tv.vhx.comment.CommentDetailFragment")?.view != null }
        val replies = detail.childFragmentManager.findFragmentByTag("tv.vhx.comment.CommentDetailFragment")!!
            .requireView().findViewById<RecyclerView>(R.id.comment_detail_list)
        waitUntil { replies.adapter!!.getItemViewType(1) == CommentHolder.ERROR }
        assertEquals(900L, (replies.findViewHolderForAdapterPosition(0)!!.itemView.tag as? Comment)?.id)
    }

    @Test
    fun myListStillReachesTheApiAfterAFailedAdd() {
        val (_, detail) = open(101)
        val myList = detail.video_top_bar!!.watchListMenuItem.actionView!!
        api.stop()
        myList.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == VHXApplication.getString(R.string.general_actions_my_list_add_error) }
        val restarted = ApiReplacement().apply { signIn("viewer@example.com") }
        try {
            myList.performClick()
            waitUntil { restarted.server.requests().any { it.startsWith("PUT /customers/100/watchlist") } }
        } finally {
            restarted.stop()
        }
    }
}
