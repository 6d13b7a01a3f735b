/*
 * Supplies a one-element list holding only the download option, with the element type narrowed to
 * that option.
 */
package tv.vhx.ui

internal object ItemOptionsDialogOnlyDownloadOptions : () -> List<ItemOptionsDialog.Option.Download> {
    override fun invoke(): List<ItemOptionsDialog.Option.Download> {
        return listOf(
            ItemOptionsDialog.Option.Download
        )
    }
}
