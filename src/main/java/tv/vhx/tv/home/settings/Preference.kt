/*
 * Each setting is a name plus a read and a write function, so getValue and setValue act on the
 * store directly and keep no copy. The companion holds the settings the TV screens use. Most are
 * switches backed by Branded, the app's preferences or a "qa_settings" file. There is also a list
 * of subscription failures whose options each store their own value.
 */
package tv.vhx.tv.home.settings

import android.content.Context
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * A setting the TV settings screens show and change: its name, its value, where it is kept.
 */
sealed class Preference<T>(val name: String, private val read: () -> T, private val write: (T) -> Unit) {

    /**
     * Calls read every time, so it reflects the store as it is now.
     */
    fun getValue(): T = read()

    fun setValue(value: T) = write(value)

    class BooleanPreference(name: String, read: () -> Boolean, write: (Boolean) -> Unit) : Preference<Boolean>(name, read, write)

    class StringPreference(name: String, read: () -> String, write: (String) -> Unit) : Preference<String>(name, read, write)

    /** A choice among [options], picked on the screen of its [category]. */
    class ListPreference(name: String, val category: Category, val options: Collection<StringPreference>, read: () -> String) :
        Preference<String>(name, read, {})

    /**
     * A category names the screen that lists its settings.
     */
    enum class Category(val titleRes: Int?) {
        PLAYBACK(R.string.tv_settings_playback_text),
        QA_SUBSCRIPTION_FAIL(R.string.settings_qa_fail_subscription_text),
    }

    // Typed as settings of any kind, so that lists of them mixing kinds are lists of Preference<*>
    companion object {
        /**
         * Looked up on each access, not held.
         */
        private val preferences get() = VHXApplication.preferences

        /**
         * The names are read from resources when the companion is first used.
         */
        val signInOnly: Preference<*> = BooleanPreference(VHXApplication.getString(R.string.settings_qa_sign_in_only_text),
            { Branded.disableSignUp }, { Branded.disableSignUp = it })

        val disablePassword: Preference<*> = BooleanPreference(VHXApplication.getString(R.string.settings_qa_disable_password_text),
            { Branded.disablePassword }, { Branded.disablePassword = it })

        val enableAnalytics: Preference<*> = BooleanPreference(VHXApplication.getString(R.string.settings_qa_enable_analytics_text),
            { Branded.enableAnalyticsTools }, { Branded.enableAnalyticsTools = it })

        val invalidateToken: Preference<*> = BooleanPreference(VHXApplication.getString(R.string.settings_qa_invalidate_tokens_text),
            { preferences.accessToken == "invalid" }, { if (it) preferences.accessToken = "invalid" })

        /**
         * Built on first access only.
         */
        val failSubscription: ListPreference by lazy {
            val names = VHXApplication.res.getStringArray(R.array.fail_subscription_errors)
            val values = VHXApplication.res.getStringArray(R.array.fail_subscription_values)
            // Pairs names with values by position, stopping at the shorter array; each option
            // reads its own fixed value and writes what it is given.
            val options = names.zip(values) { name, value ->
                StringPreference(name, { value }, { preferences.failSubscription = it })
            }
            ListPreference(VHXApplication.getString(R.string.settings_qa_fail_subscription_text), Category.QA_SUBSCRIPTION_FAIL, options) {
                // Shows the name of the option whose value matches the stored one; a null store
                // counts as "", and no match gives "".
                options.find { it.getValue() == preferences.failSubscription.orEmpty() }?.name.orEmpty()
            }
        }

        val hideWelcomeGate: Preference<*> = BooleanPreference(VHXApplication.getString(R.string.settings_qa_hide_welcome_gate_text),
            { Branded.disableWelcomeGate }, { Branded.disableWelcomeGate = it })

        /**
         * Opened from the context on each access.
         */
        private val qaFlags get() = VHXApplication.context.getSharedPreferences("qa_settings", Context.MODE_PRIVATE)

        /**
         * Off until set.
         */
        val signUpEvenWithSubscription: Preference<*> = BooleanPreference(VHXApplication.getString(R.string.settings_qa_sign_up_even_with_subscription_text),
            { qaFlags.getBoolean("sign_up_even_with_subscription", false) },
            { qaFlags.edit().putBoolean("sign_up_even_with_subscription", it).apply() })

        val continuousPlayback: Preference<*> = BooleanPreference(VHXApplication.getString(R.string.settings_option_continuous_playback_text),
            { preferences.continuousPlayback }, { preferences.continuousPlayback = it })

        val loopVideos: Preference<*> = BooleanPreference(VHXApplication.getString(R.string.settings_option_loop_videos_text),
            { preferences.loopVideos }, { preferences.loopVideos = it })
    }
}
