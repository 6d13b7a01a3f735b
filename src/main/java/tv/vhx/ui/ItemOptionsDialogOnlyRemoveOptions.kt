/*
 * Supplies a one-element list holding only the remove option, typed to that option alone.
 */
package tv.vhx.ui

internal object ItemOptionsDialogOnlyRemoveOptions : () -> List<ItemOptionsDialog.Option.Remove> {
    override fun invoke(): List<ItemOptionsDialog.Option.Remove> {
        return listOf(
            ItemOptionsDialog.Option.Remove
        )
    }
}
