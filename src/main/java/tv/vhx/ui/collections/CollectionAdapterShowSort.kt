/*
 * Invoking it asks the adapter to show its sort dialog with the header row's context.
 */
package tv.vhx.ui.collections

internal class CollectionAdapterShowSort(
    private val row: CollectionDetailsHeaderRow,
    private val adapter: CollectionAdapter,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        adapter.showSortDialog(row.context)
    }
}
