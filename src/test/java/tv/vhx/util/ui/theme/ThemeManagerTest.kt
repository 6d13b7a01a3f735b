package tv.vhx.util.ui.theme

import android.graphics.Color
import android.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class ThemeManagerTest {

    /**
     * The app context is wrapped in the current theme so the attribute resolves against that
     * theme.
     */
    private fun primaryTextColor() =
        ThemeManager.getAttributeColor(ContextThemeWrapper(VHXApplication.context, ThemeManager.appTheme), R.attr.primaryTextColor)

    @Test
    fun themeFollowsTheBrandingUntilTheCustomerChoosesOne() {
        assertEquals(R.style.Theme_VHX_Dark, ThemeManager.appTheme)
        assertEquals(Color.WHITE, primaryTextColor())

        // The customer's choice overrides the default dark theme.
        VHXApplication.preferences.useLightTheme = true
        assertEquals(R.style.Theme_VHX_Light, ThemeManager.appTheme)
        assertEquals(Color.BLACK, primaryTextColor())
    }

    @Test
    fun textColorReadsOnItsBackground() {
        assertEquals(Color.BLACK, ThemeManager.getTextColor(Color.YELLOW))
        // A dark blue background gets white text and yellow gets black.
        assertEquals(Color.WHITE, ThemeManager.getTextColor(Color.rgb(0, 0, 80)))
        assertEquals(R.style.Theme_VHX_Tv_Browse, ThemeManager.getTvBrowseThemeBasedOnLuminosity())
    }
}
