/*
 * Reads each branding value from the app's resources on every access instead of caching it. Five
 * switches (analytics tools, password, sign-up, welcome gate, Zendesk opt-out) go through flag and
 * setFlag, where a value saved in the qa_settings preferences overrides the resource default.
 * Optional strings come back null when their resource is empty. The property-and-function pairs
 * with JvmName annotations give Java callers getter and function names that do not clash.
 */
package tv.vhx.util

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.BoolRes
import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The branding of this build of the app: its product, site and name, read from the app's resources.
 */
object Branded {

    /**
     * Stored as an integer resource and widened to Long.
     */
    val productId: Long
        get() = VHXApplication.res.getInteger(R.integer.branded_product_id).toLong()

    val siteId: Long
        get() = VHXApplication.res.getInteger(R.integer.branded_site_id).toLong()

    /**
     * The package name serves as the app id.
     */
    val appId: String
        get() = VHXApplication.context.packageName

    /**
     * The JvmName keeps this getter from clashing with the isFree() function below, which would
     * otherwise share its JVM signature.
     */
    @get:JvmName("getIsFree")
    val isFree: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_is_free)

    val isLightThemeDefault: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_light_theme_default)

    /**
     * Renamed on the JVM so the getter does not collide with getFocusColor() below.
     */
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

    val siteDomain: String
        get() = VHXApplication.getString(R.string.branded_site_domain)

    val activateUrl: String
        get() = VHXApplication.getString(R.string.branded_activate_url)

    val helpUrl: String
        get() = VHXApplication.getString(R.string.branded_help_url)

    val platformId: String
        get() = VHXApplication.getString(R.string.branded_platform_id)

    val ottVersion: String
        get() = VHXApplication.getString(R.string.branded_ott_version)

    var enableAnalyticsTools: Boolean
        get() = flag(R.bool.branded_enable_analytics_tools)
        set(value) = setFlag(R.bool.branded_enable_analytics_tools, value)

    val facebookAppId: String?
        get() = optionalString(R.string.branded_facebook_app_id)

    val segmentWriteKey: String?
        get() = optionalString(R.string.branded_segment_write_key)

    val segmentHeartbeatFrequency: Int
        get() = VHXApplication.res.getInteger(R.integer.branded_segment_heartbeat_frequency)

    val segmentSendUserId: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_segment_send_user_id)

    val progressBarColor: Int
        get() = VHXApplication.getColor(R.color.branded_progress_bar_color)

    /** Whether casting goes to VHX's own receiver app (which plays no DRM video) rather than the default one. */
    fun isUsingVhxReceiver(): Boolean = VHXApplication.res.getBoolean(R.bool.branded_use_vhx_receiver)

    val branchKey: String?
        get() = optionalString(R.string.branded_branch_key)

    val monthlySubscriptionId: String?
        get() = optionalString(R.string.branded_monthly_subscription_id)

    val yearlySubscriptionId: String?
        get() = optionalString(R.string.branded_yearly_subscription_id)

    val amazonParentSubscriptionId: String?
        get() = optionalString(R.string.branded_amazon_parent_subscription_id)

    val oauthClientId: String
        get() = VHXApplication.getString(R.string.branded_oauth_client_id)

    val oauthClientSecret: String
        get() = VHXApplication.getString(R.string.branded_oauth_client_secret)
    /**
     * Renamed for the same clash, with the isPaid() function below.
     */
    @get:JvmName("getIsPaid")
    val isPaid: Boolean
        get() = !isFree

    fun isPaid(): Boolean = isPaid

    val enableThemeSwitch: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_enable_theme_switch)

    val enableLoopPlaybackUi: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_enable_loop_playback_ui)

    val hasRestoreButton: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_has_restore_button)

    val enableVimeoBranding: Boolean
        get() = VHXApplication.res.getBoolean(R.bool.branded_enable_vimeo_branding)

    val privacyPolicyUrl: String
        get() = VHXApplication.getString(R.string.branded_privacy_policy_url)

    val termsOfServiceUrl: String
        get() = VHXApplication.getString(R.string.branded_terms_of_service_url)

    var disablePassword: Boolean
        get() = flag(R.bool.branded_disable_password)
        set(value) = setFlag(R.bool.branded_disable_password, value)

    var disableSignUp: Boolean
        get() = flag(R.bool.branded_disable_sign_up)
        set(value) = setFlag(R.bool.branded_disable_sign_up, value)

    var disableWelcomeGate: Boolean
        get() = flag(R.bool.branded_disable_welcome_gate)
        set(value) = setFlag(R.bool.branded_disable_welcome_gate, value)

    var zendeskOptOut: Boolean
        get() = flag(R.bool.branded_zendesk_opt_out)
        set(value) = setFlag(R.bool.branded_zendesk_opt_out, value)

    /** The switches a QA build flips from its settings (kept over restarts); the branding's own values until then. */
    private val qaFlags: SharedPreferences
        get() = VHXApplication.context.getSharedPreferences("qa_settings", Context.MODE_PRIVATE)

    /**
     * The key is the resource's entry name (e.g. branded_disable_sign_up), so each switch has its
     * own preference; with none saved, the resource value is returned.
     */
    private fun flag(@BoolRes id: Int): Boolean =
        VHXApplication.res.getResourceEntryName(id).let { key -> qaFlags.getBoolean(key, VHXApplication.res.getBoolean(id)) }

    /**
     * apply() writes to disk in the background, but the in-memory preferences already hold the
     * value, so a following flag() call reads it.
     */
    private fun setFlag(@BoolRes id: Int, value: Boolean) =
        qaFlags.edit().putBoolean(VHXApplication.res.getResourceEntryName(id), value).apply()

    /** A setting that this build may leave empty: null when it does. */
    private fun optionalString(@StringRes id: Int): String? = VHXApplication.getString(id).takeUnless { it.isEmpty() }
}
