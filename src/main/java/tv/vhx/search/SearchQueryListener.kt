package tv.vhx.search

import androidx.appcompat.widget.SearchView

/**
 * Searches for a submitted query; an emptied query goes back to the suggestions.
 */
class SearchQueryListener(private val fragment: SearchFragment) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String): Boolean {
        fragment.hideKeyboard()
        fragment.search(query)
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty() && fragment.lastQuery.isNotEmpty()) {
            fragment.lastQuery = ""
            fragment.showSuggestionLayout()
        }
        return false
    }
}
