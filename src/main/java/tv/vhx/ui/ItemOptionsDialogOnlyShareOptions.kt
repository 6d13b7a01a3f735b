/*
 * Supplies a one-element list holding only the share option, typed to that option alone.
 */
package tv.vhx.ui

internal object ItemOptionsDialogOnlyShareOptions : () -> List<ItemOptionsDialog.Option.Share> {
    override fun invoke(): List<ItemOptionsDialog.Option.Share> {
        return listOf(
            ItemOptionsDialog.Option.Share
        )
    }
}
