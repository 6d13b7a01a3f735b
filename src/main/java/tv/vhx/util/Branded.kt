package tv.vhx.util

import androidx.annotation.StringRes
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

    @get:JvmName("getIsFree")
    val isFree: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_is_free)

    val isLightThemeDefault: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_light_theme_default)

    @get:JvmName("focusColorInt")
    val focusColor: Int
        get() = VHXApplication.getColor(R.color.focusColor)

    fun getFocusColor(): Int = focusColor

    fun isFree(): Boolean = isFree

    val madeForKids: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_made_for_kids)

    val appName: String
        get() = VHXApplication.getString(R.string.app_name)

    val appNameShort: String
        get() = VHXApplication.getString(R.string.app_name_short)

    val disableWelcomeGate: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_disable_welcome_gate)

    val siteDomain: String
        get() = VHXApplication.getString(R.string.branded_site_domain)

    val platformId: String
        get() = VHXApplication.getString(R.string.branded_platform_id)

    val ottVersion: String
        get() = VHXApplication.getString(R.string.branded_ott_version)

    val enableAnalyticsTools: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_enable_analytics_tools)

    val facebookAppId: String?
        get() = optionalString(R.string.branded_facebook_app_id)

    val segmentWriteKey: String?
        get() = optionalString(R.string.branded_segment_write_key)

    val segmentHeartbeatFrequency: Int
        get() = VHXApplication.res.getInteger(R.integer.branded_segment_heartbeat_frequency)

    val segmentSendUserId: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_segment_send_user_id)

    val branchKey: String?
        get() = optionalString(R.string.branded_branch_key)

    /** A setting that this build may leave empty: null when it does. */
    private fun optionalString(@StringRes id: Int): String? = VHXApplication.getString(id).takeUnless { it.isEmpty() }
}
