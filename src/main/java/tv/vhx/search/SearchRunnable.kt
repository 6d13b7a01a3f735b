package tv.vhx.search

/**
 * Puts the results tabs into their searching state for a new search.
 */
class SearchRunnable(
    private val pagerAdapter: SearchPagerAdapter,
    private val fragment: SearchFragment
) : Runnable {
    override fun run() {
        pagerAdapter.videoAdapter.setStage(SearchAdapter.Stage.SEARCHING)
        pagerAdapter.collectionAdapter.setStage(SearchAdapter.Stage.SEARCHING)
        fragment.showSearchingLayout(animate = true)
    }
}
