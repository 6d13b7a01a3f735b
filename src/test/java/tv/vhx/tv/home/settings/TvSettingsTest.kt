/*
 * Opens the Settings entry of the TV home, position 4 in its list, and drives it by visible text.
 * The three tests differ in setup: signed out against the replacement's own URL, signed out under
 * a base URL that names the QA server, and signed in. Which settings are listed depends on that
 * setup. Each test checks the preference, flag or activity change its click makes.
 */
package tv.vhx.tv.home.settings

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication
import tv.vhx.launch
import tv.vhx.util.Branded
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.tv.home.click
import tv.vhx.tv.home.shownTexts
import tv.vhx.tv.home.waitForTexts

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvSettingsTest {

    private val api = ApiReplacement()

    @After
    fun stopApi() = api.stop()

    @Test
    fun thePlaybackSettingTurnsContinuousPlaybackOff() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(TvHomeActivity::class.java)
        (activity.contentFragment as TvHomeFragment).setSelectedPosition(4)
        // Playback shows once the selected Settings entry has loaded.
        activity.waitForTexts("Playback")
        // signed out on the API server: no sign-out, no QA settings
        assertFalse(activity.shownTexts().any { it == "Sign out" || it == "QA" })

        activity.click("Playback")
        // On is the current value, so the click below has something to turn off.
        activity.waitForTexts("Continuous playback", "On")
        activity.click("Continuous playback")
        activity.waitForTexts("Off")
        // The click reaches the stored preference, not only the label.
        assertFalse(VHXApplication.preferences.continuousPlayback)
    }

    @Test
    fun onTheQaServerTheQaSettingsOpenAndTheirFlagsToggle() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        // the replacement on this machine, under a base URL that names the QA server
        VHXApplication.preferences.baseUrl = api.server.baseUrl().replace("//", "//vhxqa1.com@")
        val activity = launch(TvHomeActivity::class.java)
        (activity.contentFragment as TvHomeFragment).setSelectedPosition(4)
        // QA is listed only because the base URL names the QA server.
        activity.waitForTexts("Playback", "QA")
        activity.click("QA")
        activity.waitForTexts("Sign in only")
        activity.click("Sign in only")
        // Sign in only sets the global Branded.disableSignUp flag.
        assertTrue(Branded.disableSignUp)
    }

    @Test
    fun signOutSignsTheCustomerOutAndStartsTheTvAppAgain() {
        // Signed in, so Sign out is listed; unlike the other tests, browsing is not enabled here.
        api.signIn("viewer@example.com")
        val activity = launch(TvHomeActivity::class.java)
        (activity.contentFragment as TvHomeFragment).setSelectedPosition(4)
        activity.waitForTexts("Playback", "Sign out")
        activity.click("Sign out")
        assertFalse(VHXApplication.preferences.isLoggedIn())
        // Sign-out finishes this activity and starts a new TvHomeActivity; the shadow records that
        // start instead of running it.
        assertTrue(activity.isFinishing)
        assertEquals(TvHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
