package tv.vhx.search

import android.content.Context

/**
 * The queries the customer searched for with results, the latest first, kept in the app's shared preferences.
 */
object RecentSearch {
    private const val PREFERENCES_NAME = "recent_searches"
    private const val KEY = "queries"
    private const val MAX_RECENT_SEARCHES = 10
    private const val SEPARATOR = "\n"

    fun getRecentSearches(context: Context): List<String> =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(KEY, null)
            ?.split(SEPARATOR)
            ?.filter { it.isNotBlank() }
            ?: emptyList()

    /**
     * Puts the [query] first. True when it is new to the list, false when it was there already (and only moved up).
     */
    fun addRecentSearch(context: Context, query: String): Boolean {
        val trimmed = query.trim().replace(SEPARATOR, " ")
        if (trimmed.isEmpty()) return false

        val recentSearches = getRecentSearches(context)
        val wasAdded = recentSearches.none { it.equals(trimmed, ignoreCase = true) }
        val updated = (listOf(trimmed) + recentSearches.filterNot { it.equals(trimmed, ignoreCase = true) })
            .take(MAX_RECENT_SEARCHES)

        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY, updated.joinToString(SEPARATOR))
            .apply()
        return wasAdded
    }
}
