package tv.vhx.ui

internal object ItemOptionsDialogCompanionOnlyDownloadClosure2 : () -> List<ItemOptionsDialog.Option.Download> {
    override fun invoke(): List<ItemOptionsDialog.Option.Download> {
        return listOf(
            ItemOptionsDialog.Option.Download
        )
    }
}
