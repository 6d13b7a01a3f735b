package tv.vhx.ui

internal object ItemOptionsDialogCompanionNoDownloadClosure2 : () -> List<ItemOptionsDialog.Option<out Any>> {
    override fun invoke(): List<ItemOptionsDialog.Option<out Any>> {
        return listOf(
            ItemOptionsDialog.Option.MyList,
            ItemOptionsDialog.Option.Share
        )
    }
}
