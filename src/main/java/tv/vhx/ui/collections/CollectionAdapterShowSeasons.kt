/*
 * Invoking it opens the adapter's season dialog in the row's context; nothing happens while
 * seasonAdapter is null.
 */
package tv.vhx.ui.collections

internal class CollectionAdapterShowSeasons(
    private val row: CollectionDetailsHeaderRow,
    private val adapter: CollectionAdapter,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        adapter.seasonAdapter?.let { adapter.showSeasonDialog(row.context, it) }
    }
}
