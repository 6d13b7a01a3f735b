package tv.vhx.ui

internal object ItemOptionsDialogCompanionOnlyRemoveClosure2 : () -> List<ItemOptionsDialog.Option.Remove> {
    override fun invoke(): List<ItemOptionsDialog.Option.Remove> {
        return listOf(
            ItemOptionsDialog.Option.Remove
        )
    }
}
