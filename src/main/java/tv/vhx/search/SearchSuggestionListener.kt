package tv.vhx.search

import android.content.Context

/**
 * Searches again for a tapped recent search, which moves it to the top of the suggestions.
 */
class SearchSuggestionListener(
    private val adapter: SearchSuggestionAdapter,
    private val fragment: SearchFragment,
    private val context: Context
) {
    fun onSuggestionSelected(suggestion: String) {
        fragment.searchView?.setQuery(suggestion, false)
        fragment.hideKeyboard()
        fragment.search(suggestion)

        RecentSearch.addRecentSearch(context, suggestion)
        adapter.setData(RecentSearch.getRecentSearches(context))
    }
}
