/*
 * Lists the settings entries in one row of cards and opens each entry's screen on click. Playback
 * is always there. QA shows only against the QA server, and sign-out only for a signed-in
 * customer. The list is decided once in onCreate, so it changes only when the fragment is made
 * again.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment

/**
 * The Settings page of the TV home: the playback settings, the QA settings on the QA server,
 * and sign-out for a signed-in customer.
 */
class TvSettingsFragment : RowsSupportFragment() {

    /**
     * Each entry carries the string shown on its card.
     */
    private enum class Entry(val titleRes: Int) {
        PLAYBACK(R.string.tv_settings_playback_text),
        QA(R.string.settings_category_qa_text),
        SIGN_OUT(R.string.settings_dialog_sign_out_confirmation_title_text),
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val entries = Adapter<Entry>(EntryPresenter())
        // listOfNotNull drops the entries whose condition fails, keeping the order: signed out on
        // a non-QA server leaves only Playback.
        entries.addAll(listOfNotNull(
            Entry.PLAYBACK,
            Entry.QA.takeIf { VHXApplication.isUsingQaServer() },
            Entry.SIGN_OUT.takeIf { VHXApplication.preferences.isLoggedIn() },
        ))
        // One row, headed by the settings title, holds all the entries.
        adapter = ArrayObjectAdapter(ListRowPresenter()).apply {
            add(ListRow(HeaderItem(getString(R.string.tv_home_settings_text)), entries))
        }
        // A click does nothing outside a TvHomeActivity.
        setOnItemViewClickedListener { _, item, _, _ ->
            val activity = activity as? TvHomeActivity
            when (item) {
                // Opens the preference screen for the playback category.
                Entry.PLAYBACK -> activity?.navigateToFragment(TvSettingsPreferenceFragment.newInstance(Preference.Category.PLAYBACK))
                Entry.QA -> activity?.navigateToFragment(TvQaSettingsFragment())
                Entry.SIGN_OUT -> activity?.signOut()
            }
        }
    }

    private class EntryPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder = ViewHolder(TvSettingsCardView(parent.context))

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            viewHolder.view.findViewById<AppCompatTextView>(R.id.settingsCardTitle).setText((item as Entry).titleRes)
            // Entries are not switches, so the card's state icon is hidden.
            viewHolder.view.findViewById<View>(R.id.settingsCardIcon).visibility = View.GONE
        }

        /**
         * Bind attaches nothing, so unbind has nothing to undo.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }
}
