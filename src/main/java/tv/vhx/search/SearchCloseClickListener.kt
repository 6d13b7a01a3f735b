package tv.vhx.search

import android.view.View
import androidx.appcompat.widget.SearchView

/**
 * The search field's clear button: empties the query, goes back to the suggestions and keeps the field focused.
 * The button then rests for [delayMs] so that a double tap does not act twice.
 */
class SearchCloseClickListener(
    private val view: View,
    private val delayMs: Long,
    private val searchView: SearchView,
    private val fragment: SearchFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.isEnabled = false
        view.postDelayed({ view.isEnabled = true }, delayMs)

        searchView.setQuery("", false)
        searchView.requestFocus()
        fragment.lastQuery = ""
        fragment.showSuggestionLayout()
    }
}
