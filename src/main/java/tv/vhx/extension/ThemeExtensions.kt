package tv.vhx.extension

import android.app.Activity
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Sets the app's light or dark theme on the activity, before its views are made.
 */
fun Activity.applyTheme() = setTheme(ThemeManager.appTheme)
