/*
 * Plays videos through TvPlaybackFragment inside TvHomeActivity, with a PlayerHarness that serves
 * the API and supplies decoders. Most tests go through resumeTheStorm, which signs in when given
 * an e-mail, sets up the player client and stores a play state for video 102. It then pushes the
 * playback fragment. Other tests reach the player from Explore or push it with other ids.
 * Assertions read the ExoPlayer inside the fragment's video frame, the captions picker as the
 * current guided step, toasts, and the requests the harness's server received.
 */
package tv.vhx.tv.player

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.leanback.app.GuidedStepSupportFragment
import com.google.android.exoplayer2.ui.PlayerView
import com.valrebex.player.core.PlayerHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.BrandedManager
import tv.vhx.launch
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.click
import tv.vhx.tv.home.signInWithPassword
import tv.vhx.tv.home.waitForTexts
import tv.vhx.ui.access.GateFragment
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPlaybackFragmentTest {

    // the API replacement and the device's decoders
    private val harness = PlayerHarness()
    /**
     * Set by resumeTheStorm or by the test itself; picker reads its fragment manager, so it must
     * be set first.
     */
    private lateinit var activity: TvHomeActivity

    @After
    fun stop() = harness.stop()

    /** Opens the player on The Storm (season 1) as the details' Resume does, after the customer watched [watchedMs] of it. */
    private fun resumeTheStorm(email: String?, watchedMs: Long = 0): TvPlaybackFragment {
        VHXApplication.preferences.setBrowsingEnabled(true)
        // Sign-in precedes initPlayerClient, and the play state is stored before the activity
        // launches; a null e-mail skips both sign-in and play state.
        email?.let { harness.api.signIn(it) }
        VHXApplication.initPlayerClient()
        email?.let { VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(102).updatePlayState(watchedMs, 4_000).blockingAwait() }
        activity = launch(TvHomeActivity::class.java)
        return TvPlaybackFragment(102, 11, null).also { activity.navigateToFragment(it) }
    }

    /**
     * Null until the view exists and a PlayerView is among the frame's direct children, so waits
     * compare the result with true.
     */
    private fun TvPlaybackFragment.exoPlayer() =
        view?.findViewById<FrameLayout>(R.id.video_frame)?.children?.filterIsInstance<PlayerView>()?.firstOrNull()?.player

    /**
     * Unlike the details test's helper, this one also collects hidden views, so a title found
     * absent is absent from the whole tree.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) children.flatMap { it.texts() }.toList() else listOfNotNull((this as? TextView)?.text?.toString())

    private fun View.clickDescribed(description: String) {
        val found = ArrayList<View>()
        // Matches content descriptions, case-insensitively and by containment, not displayed text;
        // first throws if nothing matches.
        findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first().performClick()
    }

    /**
     * The guided step on top of the activity's manager, or null while none is shown.
     */
    private fun picker() = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)

    @Test
    fun keepsTheCaptionsChoice() {
        val fragment = resumeTheStorm("viewer@example.com")
        waitUntil { fragment.exoPlayer()?.isPlaying == true }

        fragment.requireView().clickDescribed("Closed Captioning")
        waitUntil { picker()?.actions?.isNotEmpty() == true }
        // Four options in this order, so index 1 below is Spanish.
        assertEquals(listOf("English", "Spanish", "CC", "Off"), picker()!!.actions.map { it.title.toString() })
        // Playback is paused while the picker is up.
        assertFalse(fragment.exoPlayer()!!.playWhenReady)
        picker()!!.getActionItemView(1).performClick()
        // Choosing an option closes the picker and resumes playback.
        waitUntil { picker() == null && fragment.exoPlayer()!!.playWhenReady }

        fragment.requireView().clickDescribed("Closed Captioning")
        waitUntil { picker()?.actions?.isNotEmpty() == true }
        // Reopening shows the earlier choice as the only checked option.
        assertEquals("Spanish", picker()!!.actions.single { it.isChecked }.title.toString())
    }

    @Test
    fun aVideoCardOpensItsDetailsWhoseResumeStartsThePlayerAtThePlayState() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        harness.api.signIn("viewer@example.com")
        VHXApplication.initPlayerClient()
        // A play state of 2_000 ms is stored for video 101 before launch; Resume must start at or
        // after it.
        VimeoOTTApiClient.product(BrandedManager.brandedProduct).video(101).updatePlayState(2_000, 4_000).blockingAwait()
        activity = launch(TvHomeActivity::class.java)
        activity.waitForTexts("Staff Picks", "Arrival")
        activity.click("Arrival")
        activity.waitForTexts("Resume")
        activity.click("Resume")
        // singleOrNull tolerates the moment before the fragment has been added.
        waitUntil { activity.supportFragmentManager.fragments.filterIsInstance<TvPlaybackFragment>().singleOrNull()?.exoPlayer()?.isPlaying == true }
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<TvPlaybackFragment>().single()
        assertEquals(101L, fragment.model.currentVideoId)
        assertTrue(fragment.exoPlayer()!!.currentPosition >= 2_000)
    }

    @Test
    fun aRentedVideoPlaysFromExploreWithoutTheSubscribeMessage() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        harness.api.signIn("viewer@example.com")
        activity = launch(TvHomeActivity::class.java)
        // The Long Road, had only through the customer's rental, played without its purchase as from Explore
        val fragment = TvPlaybackFragment(311, 31, null).also { activity.navigateToFragment(it) }
        waitUntil { fragment.exoPlayer()?.isPlaying == true }
        // showedToast checks the toasts shown so far; the subscribe prompt must not be among them.
        assertFalse(ShadowToast.showedToast("Subscribe to watch the whole video"))
    }

    @Test
    fun continuousPlaybackPlaysTheNextVideoOnCompletion() {
        val fragment = resumeTheStorm("viewer@example.com", watchedMs = 3_000)
        // Resumed at 3_000 ms, the wait covers The Storm ending, the request for video 103 and
        // that video playing.
        waitUntil { harness.api.server.requests().any { it.contains("/videos/103") } && fragment.exoPlayer()?.isPlaying == true }
        assertTrue("Signals" in fragment.requireView().texts())
        // The finished video's title must be gone from the tree, hidden views included.
        assertFalse("The Storm" in fragment.requireView().texts())
    }

    @Test
    fun theGamepadsLeftTriggerRewinds() {
        val fragment = resumeTheStorm("viewer@example.com", watchedMs = 2_000)
        waitUntil { fragment.exoPlayer()?.isPlaying == true }
        // Reference point before the trigger; starting at 2_000 ms leaves room to go back.
        val position = fragment.exoPlayer()!!.currentPosition
        // A full left-trigger pull sent as a joystick move event; the activity must report it
        // handled.
        val trigger = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_LTRIGGER, 1f) }
        val pointer = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(pointer),
            arrayOf(trigger), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)))
        waitUntil { fragment.exoPlayer()!!.currentPosition < position }
        // Rewinding stays within the same video.
        assertEquals(102L, fragment.model.currentVideoId)
    }

    @Test
    fun aSignedOutCustomerGetsTheGateForAPaidVideoAndItPlaysOnceSignedIn() {
        // Signed out: no sign-in and no stored play state.
        val fragment = resumeTheStorm(null)
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.gate_container) is GateFragment }
        // The video's files must not be requested before the customer signs in.
        assertTrue(harness.api.server.requests().none { it.contains("/videos/102/files") })

        activity.signInWithPassword("viewer@example.com")
        // The gate is gone and the same fragment plays, so playback continues after sign-in
        // without reopening.
        waitUntil { activity.supportFragmentManager.fragments.none { it is GateFragment } && fragment.exoPlayer()?.isPlaying == true }
        assertTrue(fragment.isVisible)
    }
}
