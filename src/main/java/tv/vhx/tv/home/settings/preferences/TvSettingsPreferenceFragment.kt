/*
 * Shows a single column of preferences for one category and applies clicks to them. newInstance
 * stores the category's name in the arguments, and readArgs turns it back into the enum in
 * onCreate. The Preferences companion then picks the fixed list for that category and fills the
 * adapter with it. onCreateView nests the grid inside a custom layout, and onViewCreated sets that
 * layout's title from the category. Boolean items toggle in place, while string items are written
 * back and the fragment pops itself off the back stack.
 */
package tv.vhx.tv.home.settings.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.Adapter
import tv.vhx.tv.home.settings.Preference
import tv.vhx.util.Branded

internal class TvSettingsPreferenceFragment : VerticalGridSupportFragment(), OnItemViewClickedListener {

    /**
     * Stays null when the argument is missing or is not a valid category name. In that case the
     * grid stays empty, no title is set and no screen event is sent.
     */
    private var preferenceCategory: Preference.Category? = null
    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readArgs()
        val adapter = Adapter<Preference<*>>(TvSettingsPreferencePresenter())
        preferenceCategory?.let { adapter.addAll(Preferences(it)) }
        setAdapter(adapter)
        gridPresenter = VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false).apply {
            numberOfColumns = 1
        }
        onItemViewClickedListener = this

        // Only PLAYBACK maps to an analytics screen. Every other category, and a null category,
        // sends nothing.
        when (preferenceCategory) {
            Preference.Category.PLAYBACK -> Screen.SETTINGS_PLAYBACK
            else -> null
        }?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_tv_settings_preferences, container, false)
        // super creates the grid itself, which is then placed into content_container so the custom
        // layout can keep its own title view.
        val verticalGrid = super.onCreateView(inflater, container, savedInstanceState)
        rootView.findViewById<FrameLayout>(R.id.content_container).addView(verticalGrid)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceCategory?.titleRes?.let {
            view.findViewById<TextView>(R.id.settings_preferences_title)?.text = VHXApplication.getString(it)
        }
    }

    private fun readArgs() {
        // valueOf throws IllegalArgumentException for any unknown name, and the catch turns that
        // into a null category instead of a crash.
        preferenceCategory = try {
            val name = arguments?.getString(PREFERENCE_CATEGORY)
            Preference.Category.valueOf(name.orEmpty())
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Each subclass is a singleton object, so its list is filled once in init and shared by every
     * fragment instance. For example, loopVideos appears only if Branded.enableLoopPlaybackUi was
     * true when PlaybackPreferences was first used. The when is exhaustive over the enum, so every
     * new category needs a branch here.
     */
    sealed class Preferences : ArrayList<Preference<*>>() {
        companion object {
            operator fun invoke(category: Preference.Category): Preferences {
                return when (category) {
                    Preference.Category.PLAYBACK -> PlaybackPreferences
                    Preference.Category.QA_SUBSCRIPTION_FAIL -> QaSubscriptionFailPreferences
                }
            }
        }

        object PlaybackPreferences : Preferences() {
            init {
                add(Preference.continuousPlayback)
                if (Branded.enableLoopPlaybackUi) {
                    add(Preference.loopVideos)
                }
            }
        }

        object QaSubscriptionFailPreferences : Preferences() {
            init {
                addAll(Preference.failSubscription.options)
            }
        }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        when (item) {
            is Preference.BooleanPreference -> {
                item.setValue(!item.getValue())
            }
            is Preference.StringPreference -> {
                // After the value is written, the fragment leaves through the TvHomeActivity back
                // stack. Under any other activity the screen stays open.
                item.setValue(item.getValue())
                (activity as? TvHomeActivity)?.supportFragmentManager
                    ?.popBackStack()
            }
            else -> TODO("Handle click for other types of preferences")
        }
        // This refresh covers every card, not just the clicked one. It also runs after
        // popBackStack, because that pop is queued rather than carried out immediately.
        adapter.notifyItemRangeChanged(0, adapter.size())
    }

    companion object {
        const val PREFERENCE_CATEGORY = "preference_category"
        /**
         * The category travels as its enum name, which readArgs maps back with valueOf.
         */
        fun newInstance(prefCategory: Preference.Category) = TvSettingsPreferenceFragment().apply {
            arguments = bundleOf(PREFERENCE_CATEGORY to prefCategory.name)
        }
    }
}
