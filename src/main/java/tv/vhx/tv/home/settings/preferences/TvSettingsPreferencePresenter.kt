/*
 * Leanback presenter that shows a settings preference as a row. It creates a holder around a
 * TvSettingsPreferenceView, and on bind writes the preference name plus, for boolean preferences
 * only, an on/off label. On unbind it blanks both text views, so a recycled view shows no stale
 * text.
 */
package tv.vhx.tv.home.settings.preferences

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.widget.Presenter
import android.view.View
import tv.vhx.R
import tv.vhx.tv.home.settings.Preference

class TvSettingsPreferencePresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(TvSettingsPreferenceView(parent.context))
    }

    /**
     * Items that are not a Preference are skipped and the view is left as it was. The holder is
     * cast without a check, so it must come from this presenter's onCreateViewHolder.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        (item as? Preference<*>)?.let { (viewHolder as ViewHolder).bind(it) }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        (viewHolder as? ViewHolder)?.unbind()
    }

    class ViewHolder(view: View) : Presenter.ViewHolder(view) {
        fun bind(preference: Preference<*>) {
            with(view) {
                findViewById<AppCompatTextView>(R.id.preferenceName).text = preference.name
                // Other preference types leave the state text untouched, so it is empty only
                // because unbind cleared it before the view was reused.
                if (preference is Preference.BooleanPreference) {
                    if (preference.getValue()) {
                        findViewById<AppCompatTextView>(R.id.booleanPreferenceState).text = context.getString(R.string.settings_option_on_text)
                    } else {
                        findViewById<AppCompatTextView>(R.id.booleanPreferenceState).text = context.getString(R.string.settings_option_off_text)
                    }
                }
            }
        }

        fun unbind() {
            with(view) {
                findViewById<AppCompatTextView>(R.id.preferenceName).text = null
                findViewById<AppCompatTextView>(R.id.booleanPreferenceState).text = null
            }
        }
    }
}
