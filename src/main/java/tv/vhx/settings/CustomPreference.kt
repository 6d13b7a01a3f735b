/*
 * A preference that dims its title or summary when the caller marks it as a placeholder. Each
 * setter records its flag and calls notifyChanged so the row rebinds. onBindViewHolder then sets
 * each text view's alpha from the flags.
 */
package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

/**
 * A preference whose title or summary may be a placeholder (an empty value's stand-in), shown dimmed.
 */
class CustomPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    private var isTitlePlaceholder = false
    private var isSummaryPlaceholder = false

    fun setTitle(title: String, isPlaceholder: Boolean) {
        isTitlePlaceholder = isPlaceholder
        this.title = title
        notifyChanged()
    }

    fun setSummary(summary: String?, isPlaceholder: Boolean) {
        isSummaryPlaceholder = isPlaceholder
        this.summary = summary
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The alpha is set on every bind, and back to 1 when the text is not a placeholder, so a
        // previously dimmed view is restored.
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.title) as? TextView)?.alpha = if (isTitlePlaceholder) PLACEHOLDER_ALPHA else 1f
        (holder.findViewById(android.R.id.summary) as? TextView)?.alpha = if (isSummaryPlaceholder) PLACEHOLDER_ALPHA else 1f
    }

    private companion object {
        const val PLACEHOLDER_ALPHA = 0.5f
    }
}
