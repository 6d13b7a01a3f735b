/*
 * Supplies the option set without download, my list then share, as a new list on each call.
 */
package tv.vhx.ui

internal object ItemOptionsDialogNoDownloadOptions : () -> List<ItemOptionsDialog.Option<out Any>> {
    override fun invoke(): List<ItemOptionsDialog.Option<out Any>> {
        return listOf(
            ItemOptionsDialog.Option.MyList,
            ItemOptionsDialog.Option.Share
        )
    }
}
