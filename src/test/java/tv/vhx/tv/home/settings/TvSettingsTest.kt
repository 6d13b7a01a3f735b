package tv.vhx.tv.home.settings

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication
import tv.vhx.launch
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
        activity.waitForTexts("Playback")
        // signed out on the API server: no sign-out, no QA settings
        assertFalse(activity.shownTexts().any { it == "Sign out" || it == "QA" })

        activity.click("Playback")
        activity.waitForTexts("Continuous playback", "On")
        activity.click("Continuous playback")
        activity.waitForTexts("Off")
        assertFalse(VHXApplication.preferences.continuousPlayback)
    }
}
