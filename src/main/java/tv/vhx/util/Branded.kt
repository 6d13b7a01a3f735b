package tv.vhx.util

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The branding of this build of the app: its product, site and name, read from the app's resources.
 */
object Branded {

    val productId: Long
        get() = VHXApplication.res.getInteger(R.integer.branded_product_id).toLong()

    val siteId: Long
        get() = VHXApplication.res.getInteger(R.integer.branded_site_id).toLong()

    val appId: String
        get() = VHXApplication.context.packageName

    val isFree: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_is_free)

    val isLightThemeDefault: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_light_theme_default)

    @get:JvmName("focusColorInt")
    val focusColor: Int
        get() = VHXApplication.getColor(R.color.focusColor)

    fun getFocusColor(): Int = focusColor

    val appName: String
        get() = VHXApplication.getString(R.string.app_name)

    val siteDomain: String
        get() = VHXApplication.getString(R.string.branded_site_domain)
}
