package tv.vhx.ui

internal object ItemOptionsDialogCompanionAllClosure2 : () -> List<ItemOptionsDialog.Option<out Any>> {
    override fun invoke(): List<ItemOptionsDialog.Option<out Any>> {
        return listOf(
            ItemOptionsDialog.Option.MyList,
            ItemOptionsDialog.Option.Download,
            ItemOptionsDialog.Option.Share
        )
    }
}
