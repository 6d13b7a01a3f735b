package tv.vhx.util.ui.theme

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * The app's light and dark themes: which one applies, and the values they give their attributes.
 */
object ThemeManager {

    private const val LIGHT_LUMINANCE = 0.5

    /**
     * The light theme when the customer chose it, else the branding's default.
     */
    val isLightTheme: Boolean
        get() = VHXApplication.preferences.useLightTheme

    @get:StyleRes
    val appTheme: Int
        get() = if (isLightTheme) R.style.Theme_VHX_Light else R.style.Theme_VHX_Dark

    /**
     * The TV browse theme whose texts read on the branding's focus colour.
     */
    @StyleRes
    fun getTvBrowseThemeBasedOnLuminosity(): Int =
        if (ColorUtils.calculateLuminance(Branded.focusColor) > LIGHT_LUMINANCE) R.style.Theme_VHX_Tv_Browse_DarkText else R.style.Theme_VHX_Tv_Browse

    @ColorInt
    fun getAttributeColor(context: Context, @AttrRes attribute: Int): Int = resolve(context, attribute).data

    @DrawableRes
    fun getAttributeDrawable(context: Context, @AttrRes attribute: Int): Int = resolve(context, attribute).resourceId

    @DrawableRes
    fun getPlaceholderDrawable(context: Context): Int = getAttributeDrawable(context, R.attr.placeholderDrawable)

    /**
     * Black or white, whichever reads on the [backgroundColor].
     */
    @ColorInt
    fun getTextColor(@ColorInt backgroundColor: Int): Int =
        if (ColorUtils.calculateLuminance(backgroundColor) > LIGHT_LUMINANCE) Color.BLACK else Color.WHITE

    fun getTintedDrawable(context: Context, @DrawableRes drawable: Int, @ColorInt color: Int): Drawable? =
        ContextCompat.getDrawable(context, drawable)?.mutate()?.let { DrawableCompat.wrap(it).apply { DrawableCompat.setTint(this, color) } }

    /**
     * Dark status bar icons on the light theme.
     */
    fun getThemeStatusBarFlags(activity: Activity?): Int =
        if (isLightTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0

    private fun resolve(context: Context, @AttrRes attribute: Int): TypedValue =
        TypedValue().also { context.theme.resolveAttribute(attribute, it, true) }
}
