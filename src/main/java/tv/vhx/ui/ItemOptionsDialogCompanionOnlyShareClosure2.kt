package tv.vhx.ui

internal object ItemOptionsDialogCompanionOnlyShareClosure2 : () -> List<ItemOptionsDialog.Option.Share> {
    override fun invoke(): List<ItemOptionsDialog.Option.Share> {
        return listOf(
            ItemOptionsDialog.Option.Share
        )
    }
}
