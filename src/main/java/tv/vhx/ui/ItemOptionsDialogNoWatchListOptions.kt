/*
 * Supplies the option set without my list, download then share, as a new list on each call.
 */
package tv.vhx.ui

internal object ItemOptionsDialogNoWatchListOptions : () -> List<ItemOptionsDialog.Option<out Any>> {
    override fun invoke(): List<ItemOptionsDialog.Option<out Any>> {
        return listOf(
            ItemOptionsDialog.Option.Download,
            ItemOptionsDialog.Option.Share
        )
    }
}
