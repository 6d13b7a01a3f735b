/*
 * Shows one leanback row of QA preference cards and changes them on click. The lazy rowsAdapter
 * holds a single ListRow whose inner Adapter reads directly from the preferences list, so card
 * count and order follow that list. TvQaSettingsCardPresenter builds TvSettingsCardView cards, and
 * PreferenceViewHolder fills each card's title and icon from the preference's current value. A
 * click on a boolean toggles it, and the hide-gate boolean first asks for confirmation. A click on
 * a list opens a TvSettingsPreferenceFragment, and onResume rebinds the cards so values changed
 * there show on return. Whenever this fragment is destroyed, the app does a full restart through
 * VHXApplication.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment

internal class TvQaSettingsFragment : RowsSupportFragment(), BaseOnItemViewClickedListener<Row> {

    private val rowsAdapter: ArrayObjectAdapter by lazy {
        val adapter = ArrayObjectAdapter(ListRowPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL))
        val headerItem = HeaderItem("Qa Settings")
        adapter.add(ListRow(headerItem, Adapter()))
        adapter
    }

    /**
     * Entries are appended after the six fixed ones, so the Amazon-only preference sits at index
     * 6. onItemClicked relies on these indices to refresh the card that was clicked.
     */
    private val preferences: MutableList<Preference<*>> = mutableListOf(
        Preference.signInOnly,
        Preference.disablePassword,
        Preference.enableAnalytics,
        Preference.invalidateToken,
        Preference.failSubscription,
        Preference.hideWelcomeGate,
    ).apply {
        if (VHXApplication.wasInstalledFromAmazon) {
            add(Preference.signUpEvenWithSubscription)
        }
    }

    /**
     * The windowAlignOffsetFromTop argument is ignored entirely.
     */
    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        // Keep rows from snapping to the grid edges
        verticalGridView?.windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading rowsAdapter here is what first builds the row and its inner Adapter.
        adapter = rowsAdapter
        onItemViewClickedListener = this
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the rows so cards pick up values that were changed while another fragment, such
        // as a pushed preference list, was on top.
        adapter?.notifyItemRangeChanged(0, adapter.size())
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs on every destroy. It is skipped when the fragment is no longer attached to an
        // activity.
        activity?.let { VHXApplication.fullRestart(it) }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        pref: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?,
    ) {
        // After either branch, the card at the clicked preference's index in preferences is
        // rebound. In the dialog case this rebind happens immediately, before the user has chosen
        // OK or Cancel.
        when (pref) {
            is Preference.BooleanPreference -> {
                // The value flips only on OK, and OK also signs the user out and restarts the app.
                // Cancel leaves the value unchanged.
                if (pref == Preference.hideWelcomeGate) {
                    val message = getString(R.string.qa_settings_hide_gate_dialog_message_text)
                    TvFullScreenDialog.newInstance("", message)
                        .setPositiveButton(R.string.general_ok_button) {
                            pref.setValue(!pref.getValue())
                            VHXApplication.signOut()
                            activity?.let { VHXApplication.restart(it) }
                        }
                        .setNegativeButton(R.string.general_cancel_button)
                        .show(childFragmentManager)
                } else {
                    pref.setValue(!pref.getValue())
                }
            }
            is Preference.ListPreference -> {
                // List preferences do not toggle here. Instead they push a single-column screen
                // for their category onto the home activity.
                val fragment = TvSettingsPreferenceFragment.newInstance(pref.category)
                (activity as? TvHomeActivity)?.navigateToFragment(fragment)
            }
            else -> TODO("Handle click for other types of preferences")
        }

        (row as ListRow).adapter.notifyItemRangeChanged(preferences.indexOf(pref), 1)
    }

    /**
     * Because size and get read preferences live, the adapter never holds its own copy of the list
     * and fires no change events itself.
     */
    private inner class Adapter : ObjectAdapter(TvQaSettingsCardPresenter()) {
        override fun size(): Int = preferences.size

        override fun get(position: Int): Preference<*> = preferences[position]
    }

    private class TvQaSettingsCardPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val context = parent.context
            val view = TvSettingsCardView(context)
            return PreferenceViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            (viewHolder as PreferenceViewHolder).bind(item as Preference<*>)
        }

        override fun onUnbindViewHolder(viewHolder: ViewHolder?) = Unit
    }

    private class PreferenceViewHolder(view: View) : Presenter.ViewHolder(view) {
        /**
         * Boolean preferences show a check icon when true and a close icon when false. List
         * preferences hide the icon and put the value under the name on a second line, so name "A"
         * with value "B" shows "A\nB". Any other type shows only the name.
         */
        fun bind(pref: Preference<*>) {
            view.findViewById<AppCompatTextView>(R.id.settingsCardTitle).text = pref.name
            if (pref is Preference.BooleanPreference) {
                when (pref.getValue()) {
                    true -> view.findViewById<AppCompatImageView>(R.id.settingsCardIcon).setImageResource(R.drawable.ic_check_light)
                    false -> view.findViewById<AppCompatImageView>(R.id.settingsCardIcon).setImageResource(R.drawable.ic_close_light)
                }
            } else if (pref is Preference.ListPreference) {
                view.findViewById<AppCompatImageView>(R.id.settingsCardIcon).visibility = View.GONE
                val text = "${pref.name}\n${pref.getValue()}"
                view.findViewById<AppCompatTextView>(R.id.settingsCardTitle).text = text
            } else {
                view.findViewById<AppCompatImageView>(R.id.settingsCardIcon).visibility = View.GONE
            }
        }
    }
}
