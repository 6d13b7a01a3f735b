package tv.vhx.tv.home.explore

import androidx.lifecycle.ViewModel

/**
 * Holds the rows of the Explore page for the activity.
 */
class TvBrowseViewModel : ViewModel() {

    val adapter = TvBrowseAdapter().apply { fetchNextPage() }

    fun refresh() {
        adapter.refresh()
    }

    override fun onCleared() {
        adapter.dispose()
    }
}
