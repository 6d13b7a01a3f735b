/*
 * Builds the settings screen and keeps it in sync with VHXApplication.preferences, the Branded
 * flags and the activity-wide subscription state. onCreatePreferences inflates R.xml.settings,
 * fills each switch and list from stored values, and attaches listeners, most of which are defined
 * outside this class. onViewCreated pads the list and watches the subscription LiveData so the
 * manage-subscription entry and its category follow access changes. onResume re-reads the name,
 * qualities, notifications and PiP state, which can change while the screen is away. Notification
 * results come back through onActivityResult, list preferences open CustomListPreference's own
 * dialog, and sign-out is passed to settingsPreferencesActionCallback.
 */
package tv.vhx.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import okhttp3.Response
import okhttp3.ResponseBody
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.api.models.video.Video
import tv.vhx.extension.debugLog
import tv.vhx.home.HomeActivity
import tv.vhx.permission.PermissionManager
import tv.vhx.sharedpreferences.SegmentPreferences
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.ui.subscription.ManageSubscriptionActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.ui.WebViewActivity

/**
 * Several methods cast activity to HomeActivity or VimeoOttPlayerActivity and skip that step when
 * the host is of another type.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Scoped to the hosting activity, so the subscription status observed here and the customer
     * name changed by updateNameCallback are the same objects the activity's other fragments use.
     */
    private val accessViewModel: AccessViewModel by activityViewModels()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run first, because every findPreference below looks up keys from this resource;
        // each `!!` lookup throws if its key is absent.
        addPreferencesFromResource(R.xml.settings)

        // Set display name.
        updateDisplayName()

        // Enable notifications.
        val notifications = findPreference<SwitchPreferenceCompat>("enable_notifications")!!
        notifications.isChecked = VHXApplication.preferences.receiveNotifications
        // When a result with REQUEST_NOTIFICATION_CODE arrives, onActivityResult and
        // updateEnableNotifications re-sync this switch with the system setting.
        notifications.onPreferenceChangeListener = NotificationsChangeListener(notifications, this)

        // Theme switch.
        val theme = findPreference<SwitchPreferenceCompat>("default_theme")!!
        if (Branded.enableThemeSwitch) {
            val lightThemeDefault = Branded.isLightThemeDefault
            // The title names the theme that is not the default: with a light default it offers
            // the dark theme, and with a dark default it offers the light one.
            theme.title = getString(
                R.string.settings_option_enable_theme_text,
                if (lightThemeDefault) {
                    getString(R.string.general_theme_dark_title_text)
                } else {
                    getString(R.string.general_theme_light_title_text)
                }
            )
            // Checked means "use the non-default theme": with a light default and useLightTheme
            // false the switch is checked; with a dark default, checked simply equals
            // useLightTheme.
            theme.isChecked = if (lightThemeDefault) {
                !VHXApplication.preferences.useLightTheme
            } else {
                VHXApplication.preferences.useLightTheme
            }
            theme.onPreferenceClickListener = ThemeClickListener(theme, lightThemeDefault, this)
        } else {
            theme.isVisible = false
        }

        // Hide Continue Watching.
        val hideContinueWatching = findPreference<SwitchPreferenceCompat>("hide_continue_watching")!!
        hideContinueWatching.isChecked = VHXApplication.preferences.hideContinueWatching
        hideContinueWatching.onPreferenceChangeListener = HideContinueWatchingChangeListener

        // Hide category if no children are visible
        val appSettings = findPreference<CustomPreferenceCategory>("app_settings")!!
        var areAnyPreferencesVisible = false
        // The category is hidden only when every child is hidden. The check runs here only, so
        // later visibility changes to its children do not re-evaluate it.
        for (index in 0 until appSettings.preferenceCount) {
            if (appSettings.getPreference(index).isVisible) {
                areAnyPreferencesVisible = true
                break
            }
        }
        appSettings.isVisible = areAnyPreferencesVisible

        // Download quality.
        val downloadQuality = findPreference<Preference>("download_quality") as? CustomListPreference
        downloadQuality?.let {
            // Labels and values come from the same enum array in the same order, so the label at
            // index i belongs to the value at index i.
            val values = Video.DownloadQuality.values()
            val entries = values
                .map { getString(it.entryName) }
                .toTypedArray<CharSequence>()

            it.entries = entries
            it.entryValues = values
                .map { quality -> quality.toString() }
                .toTypedArray<CharSequence>()
            it.itemSelectedListener = DownloadQualitySelectedListener(it, this)
            it.getSelectedValue = DownloadQualityValueProvider
        }

        // Sync over WiFi only.
        val syncWifiOnlyPref = findPreference<Preference>("sync_over_wifi_only")!!
        syncWifiOnlyPref.onPreferenceChangeListener = SyncOverWifiChangeListener

        // Autoplay.
        val autoplay = findPreference<SwitchPreferenceCompat>("autoplay")!!
        autoplay.isChecked = VHXApplication.preferences.autoplay
        autoplay.onPreferenceChangeListener = AutoplayChangeListener

        // Looping takes priority: when the loop UI is enabled and loopVideos is on, continuous
        // playback is forced off and locked regardless of its stored value.
        val disableContinuousPlayback = Branded.enableLoopPlaybackUi && VHXApplication.preferences.loopVideos

        // Continuous playback.
        val continuousPlayback = findPreference<SwitchPreferenceCompat>("continuous_playback")!!
        continuousPlayback.isEnabled = !disableContinuousPlayback
        // Example: stored continuousPlayback true, loopVideos true and loop UI enabled gives
        // disableContinuousPlayback true, so the switch is unchecked and disabled.
        continuousPlayback.isChecked = VHXApplication.preferences.continuousPlayback && !disableContinuousPlayback
        continuousPlayback.onPreferenceChangeListener = ContinuousPlaybackChangeListener

        // Background Audio.
        val backgroundAudio = findPreference<SwitchPreferenceCompat>("background_audio")!!
        backgroundAudio.isChecked = VHXApplication.preferences.backgroundAudio
        backgroundAudio.onPreferenceChangeListener = BackgroundAudioChangeListener

        // Loop videos.
        findPreference<SwitchPreferenceCompat>("loop_videos")!!.apply {

            isVisible = Branded.enableLoopPlaybackUi
            isChecked = VHXApplication.preferences.loopVideos
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, _ ->

                val enableLoopVideos = !(preference as SwitchPreferenceCompat).isChecked
                VHXApplication.preferences.loopVideos = enableLoopVideos
                (activity as? VimeoOttPlayerActivity)?.currentPlayer?.shouldLoop = enableLoopVideos

                // Any loop toggle clears continuous playback in both the UI and storage, so the
                // two are never on together. Continuous playback becomes selectable again only
                // when looping is turned off.
                continuousPlayback.isChecked = false
                continuousPlayback.isEnabled = !enableLoopVideos
                VHXApplication.preferences.continuousPlayback = false

                // Returning true lets the switch keep its new checked state.
                true
            }
        }

        // Stream quality
        val streamQuality = findPreference<Preference>("stream_quality") as? CustomListPreference
        streamQuality?.let {
            val values = Video.StreamQuality.values()
            val entries = values
                .map { getString(it.entryName) }
                .toTypedArray<CharSequence>()

            it.entries = entries
            it.entryValues = values
                .map { quality -> quality.toString() }
                .toTypedArray<CharSequence>()
            it.itemSelectedListener = StreamQualitySelectedListener(it, this)
            it.getSelectedValue = StreamQualityValueProvider
        }

        // Picture in picture mode
        (findPreference<Preference>("pip_mode") as? SwitchPreferenceCompat)?.apply {
            // PiP is shown only on API 26 or higher with the system PiP feature, and only while no
            // PiP error has been recorded; onResume re-checks the error flag.
            val isAndroidO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            val hasPipFeature = isAndroidO && VHXApplication.context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            isVisible = hasPipFeature && !VHXApplication.preferences.detectedPipError
            isChecked = VHXApplication.preferences.isPipModeAllowed
            onPreferenceClickListener = PipModeClickListener(this)
        }

        // Manage subscriptions
        (findPreference<Preference>("manage_subscriptions") as? CustomPreference)?.apply {
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Without permission, the tap opens the access gate when the host is HomeActivity,
                // and does nothing on other hosts; the click is reported as handled either way.
                if (PermissionManager.hasPermission()) {
                    val fragmentContext: Context? = this@SettingsFragment.context
                    fragmentContext?.startActivity(Intent(this@SettingsFragment.context, ManageSubscriptionActivity::class.java))
                } else {
                    (activity as? HomeActivity)?.launchAccessGate()
                }
                true
            }
        }
        // Force TVOD expire
        (findPreference<Preference>("force_tvod_expire") as? CustomPreference)?.apply {
            onPreferenceClickListener = ForceTvodExpireClickListener
        }

        // Disable password.
        findPreference<SwitchPreferenceCompat>("disable_password")!!.apply {
            // These switches take their state from Branded flags rather than from
            // VHXApplication.preferences.
            isChecked = Branded.disablePassword
            onPreferenceClickListener = DisablePasswordClickListener(this)
        }
        // Disable Sign up.
        findPreference<SwitchPreferenceCompat>("sign_in_only")!!.apply {
            isChecked = Branded.disableSignUp
            onPreferenceClickListener = SignInOnlyClickListener(this)
        }
        // Made For Kids Level
        findPreference<SwitchPreferenceCompat>("made_for_kids")!!.apply {
            // Inverted: the switch is checked when the analytics tools are disabled.
            isChecked = !Branded.enableAnalyticsTools
            onPreferenceClickListener = MadeForKidsClickListener(this, this@SettingsFragment)
        }

        // Contact Form turn off button.
        findPreference<SwitchPreferenceCompat>("contact_form_opt_out")!!.apply {
            isChecked = Branded.zendeskOptOut
            onPreferenceClickListener = ContactFormOptOutClickListener(this)
        }

        // Invalidate Tokens.
        (findPreference<Preference>("invalidate_tokens") as? CustomPreference)?.apply {
            onPreferenceClickListener = InvalidateTokensClickListener
        }

        // Fail subscription error type
        (findPreference<Preference>("fail_subscription") as? CustomListPreference)?.apply {
            entries = context.resources.getStringArray(R.array.fail_subscription_errors)
            entryValues = context.resources.getStringArray(R.array.fail_subscription_values)
            itemSelectedListener = FailSubscriptionSelectedListener(this)
            getSelectedValue = FailSubscriptionValueProvider
        }

        // Hide subscription welcome gate.
        findPreference<SwitchPreferenceCompat>("hide_subscription_welcome_gate")!!.apply {
            isChecked = Branded.disableWelcomeGate
            onPreferenceClickListener = WelcomeGateClickListener(this, this@SettingsFragment)
        }

        // Copy firebase token
        (findPreference<Preference>("copy_firebase_token") as? CustomPreference)?.apply {
            onPreferenceClickListener = CopyFirebaseTokenClickListener
        }

        // Hide OTT QA settings
        findPreference<CustomPreferenceCategory>("qa_settings")!!.apply {
            // The whole category is shown only when the app is using the QA server.
            isVisible = VHXApplication.isUsingQaServer()
        }

        // Contact support.
        findPreference<Preference>("contact_support")!!.onPreferenceClickListener = contactSupportClicked

        // Rate this app.
        findPreference<Preference>("rate_app")!!.onPreferenceClickListener = rateAppClicked

        // Hide powered by
        val aboutCategory = findPreference<CustomPreferenceCategory>("app_about")!!
        if (!Branded.enableVimeoBranding) {
            // The entry is removed from the tree rather than hidden, so it stays gone for the life
            // of this preference screen.
            aboutCategory.removePreference(aboutCategory.findPreference<Preference>("powered_by"))
        }
        // If the fragment is detached, context is null and nothing opens, but the click is still
        // reported as handled.
        findPreference<Preference>("privacy_policy")!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            context?.let { WebViewActivity.launchFor(it, Branded.privacyPolicyUrl) }
            true
        }
        findPreference<Preference>("terms_of_service")!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            context?.let { WebViewActivity.launchFor(it, Branded.termsOfServiceUrl) }
            true
        }

        // Sign out.
        findPreference<Preference>("sign_out")!!.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
            settingsPreferencesActionCallback?.let { it(SettingsPreferenceAction.SIGN_OUT) }
            true
        }

        // Version.
        findPreference<Preference>("app_version")!!.title = VHXApplication.getDisplayVersion()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The padding depends on the host activity and is applied again in onResume.
        view.setBackgroundResource(R.color.settings_background_color)

        updateBottomPadding()

        // Bound to the view lifecycle, so the observer is removed with the view and added again
        // when the view is recreated. The emitted status is ignored; onSubscriptionStateChanged
        // reads PermissionManager itself. LiveData also delivers any existing value on
        // registration, so the entry is set up when the screen is first shown.
        accessViewModel.subscriptionStatusLiveData.observe(viewLifecycleOwner, Observer<SubscriptionStatus?> {
            onSubscriptionStateChanged()
        })
    }

    override fun onResume() {
        super.onResume()
        (findPreference<Preference>("profile_header") as? ProfileHeaderPreference)?.refreshUserInfo()
        updateDisplayName()
        updateQualities()
        updateEnableNotifications()

        updateBottomPadding()

        // Hide picture in picture mode if a PIP error was detected
        if (VHXApplication.preferences.detectedPipError) {
            val pipPref = findPreference<Preference>("pip_mode") as? SwitchPreferenceCompat
            pipPref?.let { it.isVisible = false }
        }

        // Showing or hiding the fragment does not trigger onResume, so onHiddenChanged sends the
        // same screen event when the fragment becomes visible.
        sendScreenEventIfVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            sendScreenEventIfVisible()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_NOTIFICATION_CODE -> {
                context?.also { context ->
                    val notificationManager = NotificationManagerCompat.from(context)
                    val areNotificationsEnabled = notificationManager.areNotificationsEnabled()
                    // This can only switch the preference on, never off. Example: stored false and
                    // system enabled sets it to true, and then updateEnableNotifications shows the
                    // switch checked. With stored true and the system disabled,
                    // updateEnableNotifications clears it.
                    if (!VHXApplication.preferences.receiveNotifications &&
                                    areNotificationsEnabled) {
                        VHXApplication.preferences.receiveNotifications = true
                    }
                }
                updateEnableNotifications()
            }
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is CustomListPreference) {
            // If fragmentManager is null because the fragment is not attached, no dialog is shown.
            val dialog = CustomListPreference.Dialog.newInstance(preference)
            dialog.setTargetFragment(this, 0)
            fragmentManager?.let {
                dialog.show(it)
            }
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    enum class SettingsPreferenceAction {
        SIGN_OUT
    }

    /**
     * Set by the host; only the sign-out preference invokes it, and only with SIGN_OUT.
     */
    var settingsPreferencesActionCallback: ((SettingsPreferenceAction) -> Unit)? = null

    /**
     * Sets each list to the stored enum name, so an outside change to the stored quality is shown
     * when the screen resumes.
     */
    internal fun updateQualities() {
        (findPreference<Preference>("stream_quality") as? CustomListPreference)?.apply {
            value = VHXApplication.preferences.streamQuality.name
        }
        (findPreference<Preference>("download_quality") as? CustomListPreference)?.apply {
            value = VHXApplication.preferences.downloadQuality.name
        }
    }

    private fun updateDisplayName() {
        val userName = VHXApplication.preferences.userName
        (findPreference<Preference>("display_name") as? CustomPreference)?.let {
            // A null or blank name shows the placeholder text, and the second setTitle argument is
            // true only in that case.
            if (userName.isNullOrBlank()) {
                it.setTitle(getString(R.string.general_name_placeholder_text), true)
            } else {
                it.setTitle(userName, false)
            }
            // The same displayNameClicked instance is re-attached on every call. Property
            // initializers run at construction, before onCreatePreferences, so it is already set.
            it.onPreferenceClickListener = displayNameClicked
        }
    }

    private fun updateEnableNotifications() {
        context?.also {
            val notificationManager = NotificationManagerCompat.from(it)
            val areNotificationsEnabled = notificationManager.areNotificationsEnabled()

            // Keep the preference in sync with the system notification setting
            val isPreferenceEnabled = VHXApplication.preferences.receiveNotifications && areNotificationsEnabled
            VHXApplication.preferences.receiveNotifications = isPreferenceEnabled

            val notifications = findPreference<Preference>("enable_notifications") as? SwitchPreferenceCompat
            notifications?.let { it.isChecked = isPreferenceEnabled }
        }
    }

    //region Necessary clicks
    private val displayNameClicked = DisplayNameClickListener(this)

    private val rateAppClicked = RateAppClickListener

    private
    val contactSupportClicked = Preference.OnPreferenceClickListener {
        // The preference is disabled at once and re-enabled after a delay, so repeated taps cannot
        // open support twice.
        disableMultipleClicks(it)

        context?.let {
            VHXApplication.openZendeskActivityOrEmail(it)
        }
        // Returning false marks the click as not consumed, so the preference's default click
        // handling can also run.
        false
    }
    //endregion

    //region Other

    internal fun updateNameCallback(name: String): LegacyCallback<ResponseBody> {
        // Each callback captures the requested name, and the UI and stored name change only when
        // the server accepts it.
        return object : LegacyCallback<ResponseBody>() {

            override fun success(body: ResponseBody?, response: Response) {
                // Only HTTP 204 counts as a successful rename; any other success code leaves the
                // stored name, the view model and the UI unchanged.
                if (response.code() == 204) {
                    @Suppress("DEPRECATION")
                    VHXApplication.preferences.userName = name
                    // copy keeps the customer's other fields; if no customer value is loaded, the
                    // LiveData stays null.
                    accessViewModel.customerLiveData.value = accessViewModel.customerLiveData.value?.copy(name = name)
                    (findPreference<Preference>("display_name") as? CustomPreference)?.apply {
                        // If the resulting title is empty, the placeholder goes into the summary
                        // instead; otherwise the summary is cleared.
                        setTitle(name, name.isEmpty())
                        val isTitleEmpty = title.isNullOrEmpty()
                        setSummary(
                            if (isTitleEmpty) {
                                getString(R.string.general_name_placeholder_text)
                            } else {
                                null
                            },
                            isTitleEmpty
                        )
                    }
                    (findPreference<Preference>("profile_header") as? ProfileHeaderPreference)?.refreshUserInfo()

                    //the name needs to update in Segment
                    SegmentPreferences(context = VHXApplication.context).apply {
                        // The flag is reset before AnalyticsClient.identify() so the recorded
                        // identify state no longer refers to the old name.
                        hasSentSegmentIdentify = false
                    }
                    AnalyticsClient.identify()
                }
            }

            override fun failure(error: RetrofitError) {
                debugLog("UpdateNameCallback() ERROR: " + error.message)
                // A 400 response means the server rejected the name. Any other code, or no
                // response at all, shows the generic connection message.
                when (error.response?.code()) {
                    400 -> ToastHelper.showToast(context, R.string.settings_dialog_invalid_name_error)
                    else -> ToastHelper.showToast(context, R.string.general_errors_connection_issue_message_error)
                }
            }
        }
    }

    fun updateBottomPadding() {
        listView.let {
            val bottomPadding: Int
            // The bottom padding is the HomeActivity tab bar height, or Device.actionBarHeight for
            // any other host; the left, top and right padding are kept.
            bottomPadding = if (activity is HomeActivity) {
                (activity as HomeActivity).getTabBarHeight()
            } else {
                Device.actionBarHeight
            }
            listView.setPadding(listView.paddingLeft, listView.paddingTop, listView.paddingRight, bottomPadding)
        }
    }

    //endregion

    private fun onSubscriptionStateChanged() {
        val manageSubscriptions = findPreference<Preference>("manage_subscriptions") as? CustomPreference
        val hasSubscription = PermissionManager.hasPermission()

        // With a subscription the entry reads "manage" and is visible only for paid apps. Without
        // one it reads "renew" with the app name and is also hidden when sign-up is disabled.
        if (hasSubscription) {
            manageSubscriptions?.title = VHXApplication.res.getString(R.string.settings_option_manage_subscription_text)
            manageSubscriptions?.isVisible = Branded.isPaid
        } else {
            manageSubscriptions?.title = VHXApplication.res.getString(R.string.settings_option_renew_subscription_text, Branded.appName)
            manageSubscriptions?.isVisible = Branded.isPaid && !Branded.disableSignUp
        }

        // Hide category if no children are visible
        val subscriptionSettings = findPreference<CustomPreferenceCategory>("subscription_settings")!!
        var areAnyPreferencesVisible = false
        // This runs on every status change, so the subscription category appears and disappears as
        // its children's visibility changes.
        for (index in 0 until subscriptionSettings.preferenceCount) {
            if (subscriptionSettings.getPreference(index).isVisible) {
                areAnyPreferencesVisible = true
                break
            }
        }
        subscriptionSettings.isVisible = areAnyPreferencesVisible
    }

    private fun sendScreenEventIfVisible() {
        view.let {
            // The view is null before it is created and after it is destroyed, and an existing
            // view is counted only when it is VISIBLE; in those cases no screen event is sent.
            it?.visibility?.takeIf { it == View.VISIBLE }?.let { AnalyticsClient.sendScreenEvent(Screen.SETTINGS) }
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to re-sync the notifications switch.
         */
        private const val REQUEST_NOTIFICATION_CODE = 1101

        /**
         * Disables the preference and queues a DisableMultipleClicksRunnable for that preference
         * on the UI handler after 1000 ms. Returns postDelayed's result, or null when the
         * preference is null.
         */
        internal fun disableMultipleClicks(preference: Preference?): Boolean? {
            if (preference != null) {
                preference.isEnabled = false
                return VHXApplication.uiHandler.postDelayed(DisableMultipleClicksRunnable(preference), 1000)
            }
            return null
        }
    }
}
