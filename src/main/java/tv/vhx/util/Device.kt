package tv.vhx.util

import android.content.res.Configuration
import android.util.TypedValue
import tv.vhx.VHXApplication

/**
 * What kind of device the app runs on, and its screen.
 */
object Device {

    enum class Type {
        PHONE, TABLET, TV
    }

    private const val TABLET_SMALLEST_WIDTH_DP = 600
    private const val FIRE_TV_FEATURE = "amazon.hardware.fire_tv"

    private val configuration: Configuration
        get() = VHXApplication.res.configuration

    /**
     * A TV by its UI mode, a tablet from a smallest width of 600dp, else a phone.
     */
    @get:JvmName("deviceType")
    val type: Type
        get() = when {
            isTv() -> Type.TV
            configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP -> Type.TABLET
            else -> Type.PHONE
        }

    fun getType(): Type = type

    /**
     * A phone or a tablet.
     */
    @get:JvmName("isMobileDevice")
    val isMobile: Boolean
        get() = type == Type.PHONE || type == Type.TABLET

    fun isMobile(): Boolean = isMobile

    fun isTv(): Boolean = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    fun isFireTv(): Boolean = VHXApplication.context.packageManager.hasSystemFeature(FIRE_TV_FEATURE)

    val orientation: Int
        get() = configuration.orientation

    val largerScreenDimension: Int
        get() = VHXApplication.res.displayMetrics.let { maxOf(it.widthPixels, it.heightPixels) }

    val smallerScreenDimension: Int
        get() = VHXApplication.res.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }

    /**
     * The height of the action bar of the app's theme, in pixels.
     */
    @get:JvmName("actionBarHeightPixels")
    val actionBarHeight: Int
        get() {
            val value = TypedValue()
            return if (VHXApplication.context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                TypedValue.complexToDimensionPixelSize(value.data, VHXApplication.res.displayMetrics)
            } else {
                0
            }
        }

    fun getActionBarHeight(): Int = actionBarHeight
}
